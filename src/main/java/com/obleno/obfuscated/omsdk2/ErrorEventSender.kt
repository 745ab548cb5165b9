package com.obleno.obfuscated.omsdk2

import com.iab.omid.library.obleno.adsession.ErrorType
import com.iab.omid.library.obleno.adsession.CreativeType
import com.obleno.obfuscated.logging.Logger

class ErrorEventSender(
    private val tracker: OmsdkTracker,
    private val message: String
) {
    fun send() {
        // Only a VIDEO creative type reports a video error; any other type, null included, reports
        // a generic one.
        val errorType = if (tracker.creativeType === CreativeType.VIDEO) {
            ErrorType.VIDEO
        } else {
            ErrorType.GENERIC
        }
        Logger.error("OmsdkTracker", "onError(): Calling OMSDK adSession?.error() : " + message)
        // Without a session the error is only logged, never published.
        val adSession = tracker.adSession
        if (adSession != null) {
            // A finished session refuses the error with an exception rather than dropping it.
            adSession.error(errorType, message)
        }
    }
}
