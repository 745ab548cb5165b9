package com.obleno.obfuscated.omsdk2

import com.obleno.obfuscated.adsession.AdSession
import com.obleno.obfuscated.adsession.MediaEvents

object OmsdkMediaEventsFactory {

    /**
     * Must run before the session starts and at most once per session; each violated rule throws
     * IllegalStateException.
     */
    fun createMediaEvents(adSession: AdSession): OmsdkMediaEvents {
        return OmsdkMediaEvents(MediaEvents.createMediaEvents(adSession))
    }
}
