package com.obleno.obfuscated.omsdk2

import com.obleno.obfuscated.logging.Logger

class MidpointSender(private val tracker: OmsdkTracker) {
    fun send() {
        Logger.info("OmsdkTracker", "onMidpoint(): Calling OMSDK mediaEvents.midPoint()")
        val omsdkMediaEvents = tracker.mediaEvents
        // A null holder or null inner media events skips the midpoint event silently after the
        // info log.
        if (omsdkMediaEvents != null) {
            Logger.debug("P:OmsdkMediaEvents", "midpoint() called")
            val mediaEvents = omsdkMediaEvents.mediaEvents
            if (mediaEvents != null) {
                mediaEvents.midpoint()
            }
        }
    }
}
