package com.obleno.obfuscated.omsdk2

import com.iab.omid.library.obleno.adsession.AdEvents
import com.iab.omid.library.obleno.adsession.AdSession

object OmsdkAdEventsFactory {

    /**
     * Binds the single AdEvents of a session. A second call for the same session throws
     * IllegalStateException.
     */
    fun createAdEvents(adSession: AdSession): OmsdkAdEvents {
        return OmsdkAdEvents(AdEvents.createAdEvents(adSession))
    }
}
