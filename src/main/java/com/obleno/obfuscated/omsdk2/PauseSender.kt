package com.obleno.obfuscated.omsdk2

import com.obleno.obfuscated.logging.Logger

class PauseSender(private val tracker: OmsdkTracker) {
    fun send() {
        Logger.info("OmsdkTracker", "onPause(): Calling OMSDK mediaEvents.pause()")
        val omsdkMediaEvents = tracker.mediaEvents
        // A null holder or null inner media events skips the pause event silently after the info
        // log.
        if (omsdkMediaEvents != null) {
            Logger.debug("P:OmsdkMediaEvents", "pause() called")
            val mediaEvents = omsdkMediaEvents.mediaEvents
            if (mediaEvents != null) {
                mediaEvents.pause()
            }
        }
    }
}
