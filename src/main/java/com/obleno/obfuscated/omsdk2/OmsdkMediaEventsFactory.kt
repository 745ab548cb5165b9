package com.obleno.obfuscated.omsdk2

import com.obleno.obfuscated.adsession.AdSession
import com.obleno.obfuscated.adsession.AdSession2
import com.obleno.obfuscated.checks.OmidPreconditions
import com.obleno.obfuscated.media.MediaEvents

object OmsdkMediaEventsFactory {

    /**
     * Must run before the session starts and at most once per session; each violated rule throws
     * IllegalStateException.
     */
    fun createMediaEvents(adSession: AdSession): OmsdkMediaEvents {
        val session = adSession as AdSession2
        OmidPreconditions.checkNotNull(adSession, "AdSession is null")
        check(session.configuration.isNativeOwner) {
            "Cannot create MediaEvents for JavaScript AdSession"
        }
        // Media events can only be attached to a session that has not started yet.
        check(!session.isStarted) { "AdSession is started" }
        OmidPreconditions.checkNotFinished(session)

        check(session.state.mediaEvents == null) { "MediaEvents already exists for AdSession" }
        val mediaEvents = MediaEvents(session)
        // Recorded so a second call for this session fails the check above.
        session.state.mediaEvents = mediaEvents
        return OmsdkMediaEvents(mediaEvents)
    }
}
