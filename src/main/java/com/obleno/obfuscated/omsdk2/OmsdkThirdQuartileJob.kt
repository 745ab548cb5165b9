package com.obleno.obfuscated.omsdk2

import com.obleno.obfuscated.logging.Logger

/**
 * Job object that runs the OMSDK media events `thirdQuartile` step for the given tracker.
 */
internal class OmsdkThirdQuartileJob(private val owner: OmsdkTracker) {
    fun run() {
        Logger.info("OmsdkTracker", "onThirdQuartile(): Calling OMSDK mediaEvents.thirdQuartile()")
        // Shutdown clears the inner media events, so this event is silently skipped once the
        // tracker has shut down.
        owner.mediaEvents?.let { omsdkMediaEvents ->
            Logger.debug("P:OmsdkMediaEvents", "thirdQuartile() called")
            omsdkMediaEvents.mediaEvents?.let { mediaEvents ->
                mediaEvents.thirdQuartile()
            }
        }
    }
}
