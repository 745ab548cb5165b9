package com.obleno.obfuscated.omsdk2

import com.obleno.obfuscated.logging.Logger

class ResumeSender(private val tracker: OmsdkTracker) {
    fun send() {
        Logger.info("OmsdkTracker", "onResume(): Calling OMSDK mediaEvents.resume()")
        val omsdkMediaEvents = tracker.mediaEvents
        // A null holder or null inner media events skips the resume event silently after the info
        // log.
        if (omsdkMediaEvents != null) {
            Logger.debug("P:OmsdkMediaEvents", "resume() called")
            val mediaEvents = omsdkMediaEvents.mediaEvents
            if (mediaEvents != null) {
                mediaEvents.resume()
            }
        }
    }
}
