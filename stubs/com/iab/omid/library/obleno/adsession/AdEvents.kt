// Stand-in for the Open Measurement SDK library (third-party, not served
// anywhere): only the members the OM code calls. Events are recorded
// on the session (AdSession.events).
package com.iab.omid.library.obleno.adsession

import com.iab.omid.library.obleno.adsession.media.VastProperties

/** The ad events of one session (at most one per session). */
class AdEvents private constructor(private val adSession: AdSession) {

    /** Starts the session if needed; an impression is sent once per session. */
    fun impressionOccurred() {
        adSession.assertNotFinished()
        adSession.start()
        check(!adSession.impressionSent) { "Impression event can only be sent once" }
        adSession.publish("impression")
        adSession.impressionSent = true
    }

    fun loaded(vastProperties: VastProperties) {
        adSession.assertNotFinished()
        adSession.publish("loaded", mapOf("vastProperties" to vastProperties))
    }

    companion object {
        fun createAdEvents(adSession: AdSession): AdEvents {
            check(adSession.adEvents == null) { "AdEvents already exists for AdSession" }
            adSession.assertNotFinished()
            return AdEvents(adSession).also { adSession.adEvents = it }
        }
    }
}
