package com.obleno.obfuscated.omsdk2

import com.obleno.obfuscated.logging.Logger

class SkipSender(private val tracker: OmsdkTracker) {
    fun send() {
        // Unlike pause or resume, skip is dropped entirely, without even the info log, when the
        // tracker is not active.
        if (tracker.isActive()) {
            Logger.info("OmsdkTracker", "onSkip(): Calling OMSDK mediaEvents.skipped()")
            val omsdkMediaEvents = tracker.mediaEvents
            if (omsdkMediaEvents != null) {
                Logger.debug("P:OmsdkMediaEvents", "skipped() called")
                val mediaEvents = omsdkMediaEvents.mediaEvents
                if (mediaEvents != null) {
                    mediaEvents.skipped()
                }
            }
        }
    }
}
