package com.obleno.obfuscated.omsdk2

import com.iab.omid.library.obleno.adsession.media.Position
import com.iab.omid.library.obleno.adsession.media.VastProperties
import com.obleno.obfuscated.logging.Logger

class LoadedSender(
    private val tracker: OmsdkTracker,
    private val adDuration: Double,
    private val autoPlay: Boolean
) {
    fun send() {
        // skippable with an offset only when the offset lies below the ad duration
        val vastProperties: VastProperties = if (tracker.skipOffset < adDuration) {
            val position = Position.STANDALONE
            VastProperties.createVastPropertiesForSkippableMedia(tracker.skipOffset, autoPlay, position)
        } else {
            val position = Position.STANDALONE
            VastProperties.createVastPropertiesForNonSkippableMedia(autoPlay, position)
        }
        Logger.info(
            "OmsdkTracker",
            "onLoaded(): Calling OMSDK adEvents.loaded() with vastProperties: " + vastProperties.toString()
        )
        val adEvents = tracker.adEvents
        if (adEvents != null) {
            Logger.debug(
                "OmsdkAdEvents",
                "loaded() called with: vastProperties = [$vastProperties]"
            )
            // An exception from loaded() skips both reports below.
            adEvents.adEvents?.loaded(vastProperties)
            tracker.reportAdLoadedOk()
        } else {
            // Without adEvents nothing is sent; only the missing-events report fires.
            tracker.reportMissingAdEvents()
        }
    }
}
