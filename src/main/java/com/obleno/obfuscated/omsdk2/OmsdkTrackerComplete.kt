package com.obleno.obfuscated.omsdk2

import com.obleno.obfuscated.logging.Logger

/**
 * Informs the library that a media session has successfully completed.
 */
suspend fun OmsdkTracker.onComplete() {
    Logger.info(
        "OmsdkTracker",
        "onComplete(): Calling OMSDK mediaEvents.complete()"
    )
    mediaEvents?.also { omsdkMediaEvents ->
        Logger.debug("P:OmsdkMediaEvents", "complete() called")
        // Does nothing without media events; otherwise the session must already be started before
        // "complete" is published.
        omsdkMediaEvents.mediaEvents?.also { events ->
            events.complete()
        }
    }
}
