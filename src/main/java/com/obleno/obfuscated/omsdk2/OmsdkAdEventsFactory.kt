package com.obleno.obfuscated.omsdk2

import com.obleno.obfuscated.adsession.AdEvents
import com.obleno.obfuscated.adsession.AdSession
import com.obleno.obfuscated.adsession.AdSession2
import com.obleno.obfuscated.checks.OmidPreconditions

object OmsdkAdEventsFactory {

    /**
     * Binds the single AdEvents of a session. A second call for the same session fails the check
     * below.
     */
    fun createAdEvents(adSession: AdSession): OmsdkAdEvents {
        val session = adSession as AdSession2
        OmidPreconditions.checkNotNull(adSession, "AdSession is null")
        // Only one AdEvents may exist per session; a duplicate throws IllegalStateException.
        check(session.state.adEvents == null) { "AdEvents already exists for AdSession" }
        OmidPreconditions.checkNotFinished(session)
        val adEvents = AdEvents(session)
        // Stored in the session state so the duplicate check above sees it next time.
        session.state.adEvents = adEvents
        return OmsdkAdEvents(adEvents)
    }
}
