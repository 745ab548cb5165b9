// Stand-in for the Open Measurement SDK library (third-party, not served
// anywhere): only the members the OM code calls. Events are recorded
// on the session (AdSession.events); each needs a started, unfinished session.
package com.iab.omid.library.obleno.adsession.media

import com.iab.omid.library.obleno.Omid
import com.iab.omid.library.obleno.adsession.AdSession
import com.iab.omid.library.obleno.adsession.Owner

/** The media events of one session: at most one per session, created before the session starts. */
class MediaEvents private constructor(private val adSession: AdSession) {

    fun start(duration: Float, mediaPlayerVolume: Float) {
        require(duration > 0f) { "Invalid Media duration" }
        validateVolume(mediaPlayerVolume)
        publish("start", mapOf("duration" to duration, "mediaPlayerVolume" to mediaPlayerVolume, "deviceVolume" to Omid.deviceVolume()))
    }

    fun firstQuartile() = publish("firstQuartile")

    fun midpoint() = publish("midpoint")

    fun thirdQuartile() = publish("thirdQuartile")

    fun complete() = publish("complete")

    fun pause() = publish("pause")

    fun resume() = publish("resume")

    /**
     * This stub has no bufferStart or bufferFinish, which the Open Measurement SDK's MediaEvents
     * also offers.
     */
    fun skipped() = publish("skipped")

    fun volumeChange(mediaPlayerVolume: Float) {
        validateVolume(mediaPlayerVolume)
        publish("volumeChange", mapOf("mediaPlayerVolume" to mediaPlayerVolume, "deviceVolume" to Omid.deviceVolume()))
    }

    fun playerStateChange(playerState: PlayerState) = publish("playerStateChange", mapOf("state" to playerState))

    fun adUserInteraction(interactionType: InteractionType) =
        publish("adUserInteraction", mapOf("interactionType" to interactionType))

    private fun validateVolume(volume: Float) = require(volume in 0f..1f) { "Invalid Media volume" }

    private fun publish(type: String, data: Map<String, Any?> = emptyMap()) {
        adSession.assertStarted()
        adSession.publish(type, data)
    }

    companion object {
        fun createMediaEvents(adSession: AdSession): MediaEvents {
            check(adSession.configuration.mediaEventsOwner == Owner.NATIVE) { "Cannot create MediaEvents for JavaScript AdSession" }
            check(!adSession.isStarted()) { "AdSession is started" }
            adSession.assertNotFinished()
            check(adSession.mediaEvents == null) { "MediaEvents already exists for AdSession" }
            return MediaEvents(adSession).also { adSession.mediaEvents = it }
        }
    }
}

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

/** The ad's position in the content. */
enum class Position { STANDALONE }

/**
 * Only CLICK exists in this stub, while the Open Measurement SDK's InteractionType also has
 * INVITATION_ACCEPTED.
 */
enum class InteractionType { CLICK }

enum class PlayerState { MINIMIZED, COLLAPSED, NORMAL, EXPANDED, FULLSCREEN }
