package com.obleno.obfuscated.omsdk2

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
                // Starts the session if it is not started yet; a second impression for the
                // session throws, and a throw leaves tracker.adLoaded unset.
                it.adEvents?.impressionOccurred()
            }
            // Runs even when tracker.adEvents is null, so any later call takes the error branch.
            tracker.adLoaded = true
            tracker.reportImpressionOk()
        }
    }
}
