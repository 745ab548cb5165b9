package com.ad.core.adBaseManager

import android.view.Surface
import com.ad.core.macro.PlayerCapabilities
import com.ad.core.macro.PlayerState
import com.ad.core.video.AdVideoState

/** The lowest level video player used by [AdBaseManager]. */
interface AdPlayer {
    /** Listener for [AdPlayer] events. */
    interface Listener {
        /**
         * The volume, track-change, video-size and metadata callbacks default to no-ops. Every
         * other callback must be implemented.
         */
        fun onVolumeChanged(volume: Float) { }
        fun onBuffering()
        fun onBufferingFinished()
        fun onPause()
        fun onResume()
        fun onPlay()
        fun onEnded()
        fun onSeekToTrackEnd(currentTrackIndex: Int)
        fun onTrackChanged(newTrackIndex: Int) { }
        /**
         * Errors arrive only as a message string, with no code.
         */
        fun onError(error: String)

        // Optional video listeners
        fun onVideoSizeChanged(player: AdPlayer, width: Int, height: Int) { }

        // Optional metadata listener
        fun onMetadata(metadataList: List<MetadataItem>) { }

        /**
         * The index is nullable, so a listener must handle loading reported without a track index.
         * onLoadingFinished has the same nullable index.
         */
        fun onLoading(index: Int?)
        fun onLoadingFinished(index: Int?)
    }

    /** Metadata item received in [Listener.onMetadata]. */
    data class MetadataItem(val key: String, val value: String)

    /**
     * Returned by status(). A when over it without else must cover all eight values, including
     * FAILED and UNKNOWN.
     */
    enum class Status {
        INITIALIZED,
        FAILED,
        BUFFERING,
        BUFFERING_FINISHED,
        PLAYING,
        PAUSED,
        FINISHED,
        UNKNOWN
    }

    /** Whether this player is buffering while paused */
    val isBufferingWhilePaused: Boolean
    /** Currently playing time in video */
    val currentTime: Double

    /** Duration of current video in seconds */
    val duration: Double?

    /** Version of this player. */
    val version: String

    /** The player capabilities. Tells what features is supported while using this player */
    val playerCapabilities: List<PlayerCapabilities>

    /** Current [PlayerState]. */
    val playerState: List<PlayerState>

    /** Display name of this player. */
    val name: String

    /**
     * Player volume. Interval 0.0 - 1.0. With 0.0 being mute
     * and 1.0 being full volume.
     **/
    var volume: Float

    /**
     * Set to true if player should load and cache the next ad in
     * its own way.
     */
    var cacheAssetsHint: Boolean

    /**
     * Set to true if [enqueue] should be called or not.
     * This configuration can be different between different
     * player types. Some players does not support enqueuing,
     * so this value should be set to false for those players.
     */
    var enqueueEnabledHint: Boolean

    /** Current [AdVideoState] state of the ad. */
    fun setVideoState(videoState: AdVideoState) { }
    /** Load video from any given string, the actual implementation depends on child implementation. */
    fun load(creativeUrlString: String)

    /** Play current video. */
    fun play()

    /** Set the video surface. */
    fun setVideoSurface(surface: Surface) { }

    /** Pause current video. */
    fun pause()

    /** Reset current player. */
    fun reset()

    /** Seek to end of video. */
    fun seekToTrackEnd()

    /**
     * Prepare the next video to be played.
     * Note: This method might or might not be implemented in
     * the child class.
     */
    fun enqueue(creativeUrlString: String, index: Int) { }

    /**
     * Immediately plays the next prepared video from group start.
     * Note: This method might or might not be implemented in
     * the child class.
     */
    fun dequeue(index: Int) { }

    /** Clears player's video surface. */
    fun clearVideoSurface(surface: Surface) { }

    /** Latest [Status] of current video. */
    fun status(): Status

    /** Add a listener for video progress and statuses. */
    fun addListener(listener: Listener)

    /** Remove video listener. */
    fun removeListener(listener: Listener)
}
