// Stand-in for the Open Measurement SDK library (third-party, embedded by the first commit under
// renamed packages, not served anywhere): only the members the OM code calls. Events are recorded
// on the session (AdSession.events).
package com.obleno.obfuscated.adsession

class VastProperties private constructor(
    val isSkippable: Boolean,
    val skipOffset: Float?,
    val isAutoPlay: Boolean,
    val position: Position
) {
    override fun toString() =
        "VastProperties(isSkippable=$isSkippable, skipOffset=$skipOffset, isAutoPlay=$isAutoPlay, position=$position)"

    companion object {
        fun createVastPropertiesForSkippableMedia(skipOffset: Float, isAutoPlay: Boolean, position: Position) =
            VastProperties(true, skipOffset, isAutoPlay, position)

        fun createVastPropertiesForNonSkippableMedia(isAutoPlay: Boolean, position: Position) =
            VastProperties(false, null, isAutoPlay, position)
    }
}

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
