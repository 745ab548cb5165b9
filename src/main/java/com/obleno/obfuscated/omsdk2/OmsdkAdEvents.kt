/*
 * Wraps an OMSDK AdEvents in a mutable nullable holder and logs the wrapped instance when
 * constructed.
 */
package com.obleno.obfuscated.omsdk2

import com.iab.omid.library.obleno.adsession.AdEvents
import com.obleno.obfuscated.logging.Logger

open class OmsdkAdEvents(adEvents: AdEvents) {
    var adEvents: AdEvents? = adEvents

    init {
        Logger.debug(
            "OmsdkAdEvents",
            "OmsdkAdEvents created with: adEvents = [" + adEvents + ']'
        )
    }

    companion object
}
