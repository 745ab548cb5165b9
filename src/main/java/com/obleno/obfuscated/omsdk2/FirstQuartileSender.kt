package com.obleno.obfuscated.omsdk2

import com.obleno.obfuscated.logging.Logger

class FirstQuartileSender(private val tracker: OmsdkTracker) {
    fun send() {
        Logger.info("OmsdkTracker", "onFirstQuartile(): Calling OMSDK mediaEvents.firstQuartile()")
        // If either the tracker's holder or its inner media events is null, the event is skipped
        // after the info log.
        val omsdkMediaEvents = tracker.mediaEvents
        if (omsdkMediaEvents != null) {
            Logger.debug("P:OmsdkMediaEvents", "firstQuartile() called")
            val mediaEvents = omsdkMediaEvents.mediaEvents
            if (mediaEvents != null) {
                // The event is published only after the started check; nothing here queues it for
                // later.
                mediaEvents.firstQuartile()
            }
        }
    }
}
