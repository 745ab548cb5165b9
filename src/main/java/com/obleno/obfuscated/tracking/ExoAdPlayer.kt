/*
 * Wraps one ExoPlayer instance as an AdPlayer. Each creative URL becomes a media source in a
 * concatenating source. A parallel list of Asset records tracks each entry's load state, and
 * playingIndex points at the current window. ExoPlayer callbacks for state, discontinuities,
 * loads, metadata, volume and video size are turned into status changes and forwarded to weakly
 * held listeners. When cacheAssetsHint is set, non-raw-resource assets are handed to CacheManager
 * on enqueue, and progressive sources read through its cache. Those downloads are cancelled on
 * play and on each track change. The queue is filled by enqueue/dequeue, or by load when
 * enqueueEnabledHint is false; the first item added triggers prepare, reset empties everything and
 * release frees the player.
 */
package com.obleno.obfuscated.tracking

import android.net.Uri
import android.view.Surface
import com.ad.core.adBaseManager.AdPlayer
import com.ad.core.cache.CacheManager
import com.ad.core.macro.PlayerCapabilities
import com.ad.core.macro.PlayerState
import com.ad.core.video.AdVideoState
import com.obleno.obfuscated.context.SdkContext
import com.obleno.obfuscated.util.newStringBuilder
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.audio.AudioListener
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.MetadataOutput
import com.google.android.exoplayer2.metadata.emsg.EventMessage
import com.google.android.exoplayer2.metadata.icy.IcyInfo
import com.google.android.exoplayer2.metadata.id3.ApicFrame
import com.google.android.exoplayer2.metadata.id3.CommentFrame
import com.google.android.exoplayer2.metadata.id3.GeobFrame
import com.google.android.exoplayer2.metadata.id3.Id3Frame
import com.google.android.exoplayer2.metadata.id3.PrivFrame
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame
import com.google.android.exoplayer2.metadata.id3.UrlLinkFrame
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.LoadEventInfo
import com.google.android.exoplayer2.source.MediaLoadData
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.RawResourceDataSource
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoListener
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList

internal class ExoAdPlayer : AdPlayer, Player.EventListener, AnalyticsListener, CacheManager.Listener, AudioListener,
    MetadataOutput, VideoListener {
    /**
     * A failed cache download marks the whole player FAILED, not one asset, and sends each live
     * listener the error text or a fallback naming the URL.
     */
    override fun onDownloadFailed(assetUri: String, error: Error) {
        status = AdPlayer.Status.FAILED

        for (listener in listeners) {
            listener.get()?.onError(error.localizedMessage ?: "Download Failed for $assetUri")
        }
    }

    /**
     * Cache download start and completion need no action here; loading callbacks are driven by
     * ExoPlayer load events instead.
     */
    override fun onDownloadStarted(assetUri: String) {}

    override fun onDownloadCompleted(assetUri: String) { }
    // region internal state
    enum class AssetState { INITIALIZED, LOADING, COMPLETED, FAILED, CANCELED }
    enum class LoadingState { NONE, LOADING, LOADING_FINISHED }
    /**
     * One Asset per queue entry, kept at the same index as its media source in mediaSources.
     * lastLoadingCallbackSent only moves NONE to LOADING to LOADING_FINISHED, so onLoading and
     * onLoadingFinished fire at most once each per asset.
     */
    data class Asset(val urlString: String,
                     var assetState: AssetState = AssetState.INITIALIZED,
                     var lastLoadingCallbackSent: LoadingState = LoadingState.NONE)

    override var cacheAssetsHint: Boolean = true
    override val name: String = "InternalAdPlayer"
    override val version: String = "1.1.0"

    /**
     * Advertised features: skip, mute and fullscreen.
     */
    override val playerCapabilities: List<PlayerCapabilities> =
        listOf(PlayerCapabilities.SKIP,
            PlayerCapabilities.MUTE,
            PlayerCapabilities.FULLSCREEN)

    /**
     * Set only by setVideoState and read only to decide whether playerState reports FULLSCREEN.
     */
    private var videoState: AdVideoState? = null

    /**
     * Moved between INITIALIZED, BUFFERING, BUFFERING_FINISHED, PLAYING, PAUSED, FINISHED and
     * FAILED by the ExoPlayer callbacks and by seekToTrackEnd.
     */
    private var status: AdPlayer.Status = AdPlayer.Status.INITIALIZED

    /**
     * Weak references keep a listener from being held alive by the player; entries already cleared
     * are skipped through get()? and pruned on add or remove.
     */
    private val listeners: ConcurrentLinkedQueue<WeakReference<AdPlayer.Listener>> =
        ConcurrentLinkedQueue()

    /**
     * Built once per instance with the application context.
     */
    private val player = SimpleExoPlayer.Builder(SdkContext.appContext).build()

    /**
     * mediaSources and assets are parallel by index; every insert or removal below touches both in
     * the same position.
     */
    private val mediaSources = ConcatenatingMediaSource()
    private val assets: CopyOnWriteArrayList<Asset> = CopyOnWriteArrayList()
    /**
     * -1 means nothing is queued; moved by enqueue, dequeue, load, reset and position
     * discontinuities.
     */
    private var playingIndex = -1
    /**
     * Filled on the first READY state and refreshed at each track change; reset sets it back to
     * null.
     */
    private var durationSeconds: Double? = null // duration of the current track in seconds

    /** The player's duration of the current track in seconds; null while it is unknown (unset). */
    private fun playerDurationSeconds() = if (player.duration == C.TIME_UNSET) null else player.duration.toDouble() / 1000

    override var enqueueEnabledHint = true
    /**
     * Constant, reported through isBufferingWhilePaused.
     */
    private val bufferingWhilePaused = true
    // suppresses buffering callbacks caused by prepare or seek
    private var seekPending = false

    /**
     * Registers this object for all five listener interfaces, so the callbacks below fire for this
     * player's events.
     */
    init {
        player.addListener(this)
        player.addMetadataOutput(this)
        player.addAudioListener(this)
        player.addAnalyticsListener(this)
        player.addVideoListener(this)
    }
    // endregion


    // region AdPlayer interface
    override fun addListener(listener: AdPlayer.Listener) {
        // Compares with ==, so a listener already present is not added twice.
        pruneListeners()
        for (_listener in listeners) {
            if (_listener.get() == listener) {
                return
            }
        }
        listeners.add(WeakReference(listener))
    }

    override fun clearVideoSurface(surface: Surface) {
        player.clearVideoSurface(surface)
    }

    override fun dequeue(index: Int) {
        // An index outside the queue is ignored without effect.
        if (index in 0 until assets.size) {
            if(cacheAssetsHint){
                // The tag is the full creative URL set in createMediaSource, including its query,
                // and it serves as the cache key.
                val assetUrl = mediaSources.getMediaSource(index).tag.toString()
                if (!assetUrl.startsWith("rawresource://", true)) {
                    CacheManager.removeAssetFromCache(assetUrl)
                }
            }
            // Both lists lose the same index so they stay aligned.
            assets.removeAt(index)
            mediaSources.removeMediaSource(index)
            // Removing before the current window pulls it one place down. Removing the current
            // window itself keeps the index: the player goes on with the next asset, now there.
            if (playingIndex > index) {
                playingIndex--
            }
        }
    }

    /**
     * Caching starts even when the asset is then not queued because enqueueing is off or the index
     * is out of range. Valid indexes are 0 through size; size appends.
     */
    override fun enqueue(creativeUrlString: String, index: Int) {
        if(cacheAssetsHint &&
                !creativeUrlString.startsWith("rawresource://", true)) {
            CacheManager.addAssetToCache(creativeUrlString,this)
        }
        if (enqueueEnabledHint && index in 0..assets.size) {
            assets.add(index, Asset(creativeUrlString) )
            mediaSources.addMediaSource(index,  createMediaSource(creativeUrlString))
            // Inserting at or before the current window shifts it up: with playingIndex 2,
            // inserting at 1 or 2 gives 3, inserting at 3 leaves 2.
            if (playingIndex >= index) {
                playingIndex++
            }
            // The first queued item prepares the player. seekPending hides the buffering callbacks
            // this prepare causes.
            if (mediaSources.size == 1) {
                playingIndex = 0
                seekPending = true
                player.prepare(mediaSources)
            }
        }
    }

    /**
     * Reads Android raw resources for URLs with the rawresource scheme, which never go through the
     * cache.
     */
    object RawResourceSourceFactory : DataSource.Factory {
        override fun createDataSource(): DataSource {
            return RawResourceDataSource(SdkContext.appContext)
        }
    }

    /**
     * Every source is tagged with the full URL, query included. dequeue and
     * onPositionDiscontinuity read this tag back as the cache key. The content type is inferred
     * from the URL without its query, so a path ending in .m3u8 followed by a query string still
     * selects HLS.
     */
    internal fun createMediaSource(creativeUrlString: String): MediaSource {
        val uri = Uri.parse(creativeUrlString)

        val cleanUrl = Uri.parse(creativeUrlString)
                .buildUpon()
                .clearQuery() // the content type is inferred from the URL without its query
                .build()

        if(creativeUrlString.startsWith("rawresource://", true)) {
            return ProgressiveMediaSource.Factory(RawResourceSourceFactory)
                .setTag(creativeUrlString)
                .createMediaSource(uri)
        }

        // HTTP data source with the user agent string passed here, shared by all network source
        // types.
        val defaultHttpDataSourceFactory = DefaultHttpDataSourceFactory("AdSDK")

        return when (Util.inferContentType(cleanUrl)) {
            C.TYPE_SS -> SsMediaSource.Factory(defaultHttpDataSourceFactory)
                                                        .setTag(creativeUrlString)
                                                        .createMediaSource(uri)
            C.TYPE_DASH -> DashMediaSource.Factory(defaultHttpDataSourceFactory)
                                                            .setTag(creativeUrlString)
                                                            .createMediaSource(uri)
            C.TYPE_HLS -> HlsMediaSource.Factory(defaultHttpDataSourceFactory)
                                                          .setTag(creativeUrlString)
                                                          .createMediaSource(uri)
            else -> if(cacheAssetsHint) ProgressiveMediaSource.Factory(CacheManager.getCacheDataSourceFactory(defaultHttpDataSourceFactory))
                                                               .setTag(creativeUrlString)
                                                               .createMediaSource(uri)
                    else ProgressiveMediaSource.Factory(defaultHttpDataSourceFactory)
                                                   .setTag(creativeUrlString)
                                                   .createMediaSource(uri)
        }
    }

    /**
     * Position converted from milliseconds: 2500 ms gives 2.5.
     */
    override val currentTime: Double get() {
        return player.currentPosition.toDouble() / 1000
    }

    /**
     * Null until the first READY state of the queue or after reset.
     */
    override val duration: Double? get() {
        return durationSeconds
    }

    override val playerState: List<PlayerState> get() {
        val result = mutableListOf<PlayerState>()

        if (videoState == AdVideoState.FULLSCREEN) {
            result.add(PlayerState.FULLSCREEN)
        }

        // Reported as muted only at a volume of exactly zero.
        if (player.volume == 0f) {
            result.add(PlayerState.MUTED)
        }

        // FOREGROUND or BACKGROUND is always reported, depending on whether the app is in the foreground.
        result.add(if (SdkContext.isAppInForeground()) PlayerState.FOREGROUND else PlayerState.BACKGROUND)

        return result
    }

    override val isBufferingWhilePaused: Boolean get() {
        return bufferingWhilePaused
    }

    /**
     * Acts only when enqueueing is off. It replaces the whole queue with one asset and restores
     * playWhenReady, because reset forces it to false.
     */
    override fun load(creativeUrlString: String) {
        if (!enqueueEnabledHint) {
            val playWhenReady = player.playWhenReady
            reset()

            player.playWhenReady = playWhenReady
            assets.add(Asset(creativeUrlString))
            mediaSources.addMediaSource(createMediaSource(creativeUrlString))
            playingIndex = 0
            seekPending = true
            player.prepare(mediaSources)
        }
    }

    override fun onLoadStarted(eventTime: AnalyticsListener.EventTime?,
                               loadEventInfo: LoadEventInfo?,
                               mediaLoadData: MediaLoadData?) {
        // The event's window index selects the asset; events for windows no longer in the list are
        // ignored.
        eventTime?.windowIndex?.also { windowIndex ->
            if (windowIndex in 0 until assets.size) {
                assets[windowIndex].let {
                    it.assetState = AssetState.LOADING
                    if (it.lastLoadingCallbackSent == LoadingState.NONE) {
                        it.lastLoadingCallbackSent = LoadingState.LOADING
                        // Listeners get the index only in queue mode, otherwise null.
                        val index = if (enqueueEnabledHint) windowIndex else null
                        listeners.forEach {
                            it.get()?.onLoading(index)
                        }
                    }
                }
            }
        }
    }

    override fun onLoadCanceled(eventTime: AnalyticsListener.EventTime?,
                                loadEventInfo: LoadEventInfo?,
                                mediaLoadData: MediaLoadData?) {
        // Only the asset state changes; no listener is told.
        eventTime?.windowIndex?.also {
            if (it in 0 until assets.size) {
                assets[it].assetState = AssetState.CANCELED
            }
        }
    }

    override fun onLoadCompleted(eventTime: AnalyticsListener.EventTime?,
                                 loadEventInfo: LoadEventInfo?,
                                 mediaLoadData: MediaLoadData?) {
        // Completion may also fire onLoadingFinished through markAssetCompleted.
        eventTime?.let {
            markAssetCompleted(it.windowIndex)
        }
    }

    /**
     * Flattens metadata entries into key/value items. Listeners receive the list even when it is
     * empty, including when metadata is null.
     */
    override fun onMetadata(metadata: Metadata?) {
        val metadataList = mutableListOf<AdPlayer.MetadataItem>()
        metadata?.let {
            for (i in 0 until it.length()) {
                it[i].also {
                    when (it) {
                        is IcyInfo -> {
                            it.title?.let { title ->
                                metadataList.add(AdPlayer.MetadataItem("title", title))
                            }
                            it.url?.let { url ->
                                metadataList.add(AdPlayer.MetadataItem("url", url))
                            }
                        }
                        is TextInformationFrame -> {
                            // Text frames contribute their value and a non-empty description.
                            if (!it.value.isNullOrEmpty()) {
                                metadataList.add(AdPlayer.MetadataItem("value", it.value))
                            }
                            it.description?.let {
                                if (it.isNotEmpty()) {
                                    metadataList.add(AdPlayer.MetadataItem("description", it.toString()))
                                }
                            }
                        }
                        // these frame types are ignored
                        is UrlLinkFrame, is PrivFrame, is GeobFrame -> {}
                        is ApicFrame -> {
                            if (!it.description.isNullOrEmpty()) {
                                metadataList.add(AdPlayer.MetadataItem("description", it.description!!))
                            }
                            if (!it.mimeType.isNullOrEmpty()) {
                                metadataList.add(AdPlayer.MetadataItem("mimeType", it.mimeType))
                            }
                        }
                        is CommentFrame -> {
                            if (!it.text.isNullOrEmpty()) {
                                metadataList.add(AdPlayer.MetadataItem("text", it.text))
                            }
                        }
                        is Id3Frame -> {}
                        is EventMessage -> {}
                    }
                }
            }
        }
        listeners.forEach {
            it.get()?.onMetadata(metadataList)
        }
    }

    override fun onLoadError(eventTime: AnalyticsListener.EventTime?,
                             loadEventInfo: LoadEventInfo?,
                             mediaLoadData: MediaLoadData?,
                             error: IOException?,
                             wasCanceled: Boolean) {
        eventTime?.windowIndex?.also {
            if (it in 0 until assets.size) {
                // Marks only the asset; the player status is changed by onPlayerError.
                assets[it].assetState = AssetState.FAILED
            }
        }
    }

    override fun onPlayerError(error: ExoPlaybackException?) {
        super<Player.EventListener>.onPlayerError(error)
        status = AdPlayer.Status.FAILED
        // Message is the fixed prefix plus the printed stack trace; with a null error only the
        // prefix is sent.
        val errorMessage =
            "Something went wrong with obleno ad player: ".newStringBuilder()
                .append(StringWriter().use { sw ->
                    PrintWriter(sw).use { pw ->
                        error?.printStackTrace(pw)
                        return@use sw.toString()
                    }
                }).toString()
        listeners.forEach {
            it.get()?.onError(errorMessage)
        }
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        when (playbackState) {
            Player.STATE_IDLE -> {
                status = AdPlayer.Status.INITIALIZED
            }
            // Buffering counts only while something is queued; during a pending prepare or seek
            // the status still changes but onBuffering is not sent.
            Player.STATE_BUFFERING -> {
                if (playingIndex >= 0) {
                    status = AdPlayer.Status.BUFFERING
                    if (!seekPending) {
                        listeners.forEach {
                            it.get()?.onBuffering()
                        }
                    }
                }
            }
            Player.STATE_READY -> {
                // Duration is read once per track here; later READY states keep the stored value.
                if (durationSeconds == null) {
                    durationSeconds = playerDurationSeconds()
                }
                // Leaving BUFFERING after a prepare or seek clears seekPending silently; other
                // buffering ends notify onBufferingFinished.
                if (status == AdPlayer.Status.BUFFERING) {
                    status = AdPlayer.Status.BUFFERING_FINISHED
                    if (seekPending) {
                        seekPending = false
                    } else {
                        listeners.forEach {
                            it.get()?.onBufferingFinished()
                        }
                    }
                }
                // Starting from PAUSED sends onResume. Starting from any other status sends onPlay
                // and marks the current asset completed, which can first emit onLoadingFinished.
                // Example: BUFFERING_FINISHED to PLAYING gives onPlay.
                if (playWhenReady) {
                    if (status != AdPlayer.Status.PLAYING) {
                        val oldStatus = status
                        status = AdPlayer.Status.PLAYING
                        if (oldStatus == AdPlayer.Status.PAUSED) {
                            listeners.forEach {
                                it.get()?.onResume()
                            }
                        } else {
                            markAssetCompleted(playingIndex)
                            listeners.forEach {
                                it.get()?.onPlay()
                            }
                        }
                    }
                } else if (!playWhenReady && status == AdPlayer.Status.PLAYING) {
                    status = AdPlayer.Status.PAUSED
                    listeners.forEach {
                        it.get()?.onPause()
                    }
                }
            }
            // Ending with playWhenReady true clears it, which brings a second ENDED callback with
            // it false; that one sets FINISHED and sends onEnded once.
            Player.STATE_ENDED -> {
                if (playWhenReady) {
                    // stop playback at the end; onEnded follows once playWhenReady is false
                    player.playWhenReady = false
                } else if (status != AdPlayer.Status.FINISHED) {
                    status = AdPlayer.Status.FINISHED
                    listeners.forEach {
                        it.get()?.onEnded()
                    }
                }
            }
        }
    }

    override fun onPositionDiscontinuity(reason: Int) {
        var trackChanged = false
        when (reason) {
            // On automatic transition the index advances before onTrackChanged, so listeners get
            // the new window.
            Player.DISCONTINUITY_REASON_AUTO_TRANSITION -> {
                playingIndex++
                durationSeconds = playerDurationSeconds()
                listeners.forEach {
                    it.get()?.onTrackChanged(playingIndex)
                }
                trackChanged = true
            }
            // Any seek discontinuity is treated as a skip: listeners get the old index, then it
            // advances by one.
            Player.DISCONTINUITY_REASON_SEEK -> {
                listeners.forEach {
                    it.get()?.onSeekToTrackEnd(playingIndex)
                }
                playingIndex++
                durationSeconds = playerDurationSeconds()
                trackChanged = true
            }
        }
        // the previous track is done, so its download is no longer needed
        if (cacheAssetsHint && trackChanged) {
            // With playingIndex 2 after the change, the download tagged on source 1 is cancelled.
            if (playingIndex - 1 in 0 until mediaSources.size) {
                CacheManager.cancelDownload(mediaSources.getMediaSource(playingIndex - 1).tag.toString())
            }
        }
    }

    override fun onVideoSizeChanged(width: Int,
                                    height: Int,
                                    unappliedRotationDegrees: Int,
                                    pixelWidthHeightRatio: Float) {
        listeners.forEach {
            it.get()?.onVideoSizeChanged(this, width, height)
        }
    }

    override fun onVolumeChanged(volume: Float) {
        // Forwards the new volume to listeners after the default handling.
        super<AudioListener>.onVolumeChanged(volume)
        listeners.forEach {
            it.get()?.onVolumeChanged(volume)
        }
    }

    /**
     * Only clears playWhenReady; PAUSED and onPause follow from onPlayerStateChanged on READY.
     */
    override fun pause() {
        player.playWhenReady = false
    }

    override fun removeListener(listener: AdPlayer.Listener) {
        // Removes the first matching entry only.
        pruneListeners()
        for (_listener in listeners) {
            if (_listener.get() == listener) {
                listeners.remove(_listener)
                break
            }
        }
    }

    /**
     * stop(true) resets the player before the lists are emptied, so no window points into cleared
     * sources. seekPending is cleared so later buffering is reported normally.
     */
    override fun reset() {
        player.stop(true)
        player.playWhenReady = false
        status = AdPlayer.Status.INITIALIZED
        durationSeconds = null
        mediaSources.clear()
        assets.clear()
        playingIndex = -1
        seekPending = false
    }

    /** Frees the ExoPlayer; the manager calls it when it is reset and drops this player. */
    fun release() {
        player.release()
    }

    /**
     * Seeks to the start of the next window; a successful seek is reported by
     * onPositionDiscontinuity. If ExoPlayer rejects the index, for example past the last window,
     * the player is treated as finished and onSeekToTrackEnd is sent once with the current index.
     */
    override fun seekToTrackEnd() {
        try {
            seekPending = true
            player.seekTo(playingIndex + 1, 0)
        } catch (exception: Exception) {
            seekPending = false
            if (status != AdPlayer.Status.FINISHED) {
                status = AdPlayer.Status.FINISHED
                listeners.forEach {
                    it.get()?.onSeekToTrackEnd(playingIndex)
                }
            }
        }
    }

    override fun setVideoState(videoState: AdVideoState) {
        this.videoState = videoState
    }

    override fun setVideoSurface(surface: Surface) {
        player.setVideoSurface(surface)
    }

    override var volume: Float
        get() = player.volume
        set(value) {
        player.volume = value
    }

    override fun status(): AdPlayer.Status {
        return status
    }

    override fun play() {
        // Starting playback cancels all pending cache downloads first.
        if (cacheAssetsHint) {
            CacheManager.cancelAllDownloads()
        }
        player.playWhenReady = true
    }

    /**
     * Called on load completion and on play start. It sends onLoadingFinished only when onLoading
     * was sent for this asset, so the two always pair.
     */
    fun markAssetCompleted(index: Int) {
        if (index in 0 until assets.size) {
            assets[index].let {
                it.assetState = AssetState.COMPLETED
                if (it.lastLoadingCallbackSent == LoadingState.LOADING) {
                    it.lastLoadingCallbackSent = LoadingState.LOADING_FINISHED
                    val dispatchIndex = if (enqueueEnabledHint) index else null
                    listeners.forEach {
                        it.get()?.onLoadingFinished(dispatchIndex)
                    }
                }
            }
        }
    }

    override fun toString(): String {
        // Gives "InternalAdPlayer (name = InternalAdPlayer, version = 1.1.0)".
        return "InternalAdPlayer (name = ".newStringBuilder()
            .append(name)
            .append(", version = ")
            .append(version)
            .append(')')
            .toString()
    }

    /**
     * ConcurrentLinkedQueue allows removing during iteration, so cleared references can be dropped
     * in this single pass.
     */
    private fun pruneListeners() {
        for (listener in listeners) {
            if (listener.get() == null) {
                listeners.remove(listener)
            }
        }
    }
    // endregion

}
