package com.obleno.obfuscated.omsdk2

import com.obleno.obfuscated.logging.Logger
import com.iab.omid.library.obleno.adsession.media.MediaEvents

/** Holds the OMSDK media events of an ad session  */
class OmsdkMediaEvents(var mediaEvents: MediaEvents?) {
    /**
     * Logs the wrapped MediaEvents once, at construction.
     */
    init {
        Logger.debug(
            "P:OmsdkMediaEvents",
            "OmsdkMediaEvents() called with: mediaEvents = [" + mediaEvents + ']'
        )
    }

    companion object
}
