package com.obleno.obfuscated.omsdk2

import com.obleno.obfuscated.logging.Logger

/**
 * Job object that performs shut down operations for OMSDK.
 */
internal class OmsdkShutdownJob(private val owner: OmsdkTracker) {
    fun run() {
        Logger.instance.debug("OmsdkTracker", "shutdown(): Calling OMSDK adSession.finish()")
        owner.adSession?.let { adSession ->
            owner.reportSessionFinished()
            val session = adSession as com.obleno.obfuscated.i1.m
            // The g flag limits the finish steps to once per session, so a repeated shutdown skips
            // them.
            if (!session.g) {
                session.d.clear()
                session.a()
                session.g = true
                session.e.c()
                val registry = com.obleno.obfuscated.k1.a.c
                // Captured before removal, so the call below fires only when going from some
                // active sessions to none.
                val hadActiveSessions = registry.a()
                registry.a.remove(session)
                registry.b.remove(session)
                // Notify the shared observer once no session is active any more.
                if (hadActiveSessions && !registry.a()) {
                    com.obleno.obfuscated.k1.h.c().b()
                }
                session.e.b()
                session.e = null
            }
        }

        // Mark the tracker as finished and drop the reference to the OMSDK media events.
        owner.finished = true
        // Runs even when adSession is null, so later media event jobs find nothing and do nothing.
        owner.mediaEvents?.mediaEvents = null
    }
}
