/*
 * Creates the MediaEvents of an OMSDK ad session and wraps it in an OmsdkMediaEvents holder.
 */
package com.obleno.obfuscated.omsdk2

import com.iab.omid.library.obleno.adsession.AdSession
import com.iab.omid.library.obleno.adsession.media.MediaEvents

object OmsdkMediaEventsFactory {

    fun createMediaEvents(adSession: AdSession): OmsdkMediaEvents {
        return OmsdkMediaEvents(MediaEvents.createMediaEvents(adSession))
    }
}
