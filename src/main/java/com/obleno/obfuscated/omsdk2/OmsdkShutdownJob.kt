package com.obleno.obfuscated.omsdk2

import com.obleno.obfuscated.logging.Logger

/**
 * Job object that performs shut down operations for OMSDK.
 */
internal class OmsdkShutdownJob(private val owner: OmsdkTracker) {
    fun run() {
        Logger.debug("OmsdkTracker", "shutdown(): Calling OMSDK adSession.finish()")
        owner.adSession?.let { adSession ->
            owner.reportSessionFinished()
            // A session finishes once, so a repeated shutdown does nothing more.
            adSession.finish()
        }

        // Mark the tracker as finished and drop the reference to the OMSDK media events.
        owner.finished = true
        // Runs even when adSession is null, so later media event jobs find nothing and do nothing.
        owner.mediaEvents?.mediaEvents = null
    }
}
