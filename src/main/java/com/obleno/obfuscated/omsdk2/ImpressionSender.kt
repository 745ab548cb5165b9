package com.obleno.obfuscated.omsdk2

import com.obleno.obfuscated.checks.SessionChecks
import com.obleno.obfuscated.logging.Logger

class ImpressionSender(private val tracker: OmsdkTracker) {
    fun send() {
        // A finished tracker, or one already marked loaded, is reported as an impression error, so
        // a second call never publishes again.
        if (tracker.finished || tracker.adLoaded) {
            tracker.reportImpressionError()
            Logger.debug(
                "OmsdkTracker",
                "onImpression(): SESSION FINISHED or Impression event already sent (NOT calling OMSDK impression event)"
            )
        } else {
            Logger.info("OmsdkTracker", "onImpression(): Calling OMSDK adEvents.impressionOccurred()")
            tracker.adEvents?.let {
                Logger.debug(
                    "OmsdkAdEvents",
                    "impressionOccurred called with: adEvents = [" + it.adEvents + ']'
                )
                val adEvents = it.adEvents
                SessionChecks.checkSessionOpen(adEvents.adSession)
                if (!adEvents.adSession.configuration.allowsImpressionEvent()) {
                    throw IllegalStateException("Impression event is not expected from the Native AdSession")
                }
                if (!adEvents.adSession.isStarted()) {
                    // A failing start is swallowed; the isStarted check below then decides whether
                    // to publish.
                    try {
                        adEvents.adSession.start()
                    } catch (e: Exception) {
                        // a failed start is caught by the started check below
                    }
                }
                // If the session still is not started, the impression is dropped, yet the tracker
                // is still marked loaded and reported OK.
                if (adEvents.adSession.isStarted()) {
                    val session = adEvents.adSession
                    if (session.impressionSent) {
                        throw IllegalStateException("Impression event can only be sent once")
                    }
                    session.statePublisher.publishImpression()
                    // Set only after publishing, so a throw from publishImpression leaves this
                    // flag and tracker.adLoaded unset.
                    session.impressionSent = true
                }
            }
            // Runs even when tracker.adEvents is null, so any later call takes the error branch.
            tracker.adLoaded = true
            tracker.reportImpressionOk()
        }
    }
}
