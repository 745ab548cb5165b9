/*
 * Plays a stream URL through an AdPlayer and tracks ad breaks that the stream signals, using a
 * main-thread timer to end each break after its announced duration. A subclass turns player
 * metadata into calls to adBreakDetected and companionDetected; adBreakDetected creates an
 * AdPlaybackManager bound to the same player, arms the end timer and requests ad data, and
 * adBreakFinished tears that manager down. The player listener pauses and restarts the timer
 * around pauses, loading and buffering by keeping the remaining break time. playMediaFile instead
 * plays an ad file in place of the stream and ends the break when that file ends. Registered
 * listeners are held weakly and told about URL playback, metadata, errors and break start and end.
 */
package com.ad.core.streaming

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Patterns
import com.ad.core.adBaseManager.AdBaseManager
import com.ad.core.adBaseManager.AdEvent
import com.ad.core.adBaseManager.AdPlayer
import com.ad.core.adBaseManager.internal.AdDataImpl
import com.ad.core.adFetcher.AdRequest
import com.ad.core.adFetcher.AdRequestConnection
import com.ad.core.adFetcher.model.Ad
import com.ad.core.adFetcher.model.CompanionAds
import com.ad.core.adFetcher.model.Creative
import com.ad.core.adFetcher.model.InLine
import com.ad.core.adFetcher.model.Linear
import com.ad.core.analytics.AnalyticsCollector
import com.ad.core.analytics.AnalyticsEvent
import com.ad.core.utils.SDKError
import com.obleno.obfuscated.adfetch.AdFetchCallback
import com.obleno.obfuscated.adfetch.AdFetchRequest
import com.obleno.obfuscated.analytics2.AnalyticsLifecycle
import com.obleno.obfuscated.tracking.AdEventImpl
import com.obleno.obfuscated.tracking.AdTracker
import com.obleno.obfuscated.tracking.ExoAdPlayer
import com.obleno.obfuscated.tracking.PlaybackTimer
import com.obleno.obfuscated.context.AdvertisingIdCallbackTask
import com.obleno.obfuscated.context.SdkContext
import com.obleno.obfuscated.device2.AdCoroutines
import com.obleno.obfuscated.macros.secondsToMillis
import com.obleno.obfuscated.modules2.AdData2
import com.obleno.obfuscated.modules2.ModuleAdBridge
import com.obleno.obfuscated.playback.AdPlaybackManager
import com.obleno.obfuscated.vast2.MacroContext
import java.lang.ref.WeakReference
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Manager for audio or video streaming with ad insertions.
 */
public abstract class AdStreamManager(val settings: AdManagerStreamingSettings?) {

    /**
     * Null outside an ad break, since adBreakFinished clears the manager it returns.
     */
    public val currentAdBaseManager: AdBaseManager?
        get() = adBreakManager

    public open fun play(url: String) {
        try {
            if (Patterns.WEB_URL.matcher(url).matches() || url.startsWith("rawresource://")) {
                val uri = Uri.parse(url)
                playUri(uri, false)
            }
        } catch (e: Exception) {
            logPlayError(e.message ?: "unknown")
        }
    }
    /**
     * While an ad file is playing, the break is not ended here; the player is still reset.
     */
    public open fun stop() {
        if (!isPlayingExtendedAd) {
            adBreakFinished()
        }
        player.reset()
    }

    /**
     * Plays an ad's own media file in place of the stream and returns true only when that file was
     * queued and started. The break timer is cancelled and its counters cleared first, so the
     * break then ends through onEnded rather than after a set time. A null URL, a URL that fails
     * the pattern check or any exception gives false.
     */
    internal fun playMediaFile(ad: AdData2): Boolean {
        handler.removeCallbacks(adBreakFinishedTask)
        resumeTimestamp =  0
        adBreakRemainingMillis = -1
        player.reset()
        try {
            ad.mediaUrlString?.let { urlString ->
                if (Patterns.WEB_URL.matcher(urlString).matches() || urlString.startsWith("rawresource://")) {
                    isPlayingExtendedAd = true
                    player.enqueue(urlString, 0)
                    player.load(urlString)
                    player.play()
                    // Added only after playback has started, so an ad whose media cannot be played
                    // never joins the break.
                    adBreakManager?.addAd(ad, null, null, true)
                    return true
                }
                return false
            }
            return false
        } catch (e: Exception) {
            return false
        }
    }

    public fun resume() {
        player.play()
    }

    public fun pause() {
        player.pause()
    }

    public abstract fun onMetadataFromPlayer(metadataList: List<AdPlayer.MetadataItem>, metadataTimestamp: Long)

    public interface Listener {
        public fun onMetadataChanged(adStreamManager: AdStreamManager, metadataItem: AdPlayer.MetadataItem)

        public fun adBreakStarted(adStreamManager: AdStreamManager, adBaseManager: AdBaseManager)

        public fun adBreakEnded(adStreamManager: AdStreamManager, adBaseManager: AdBaseManager)

        public fun willStartPlayingUrl(adStreamManager: AdStreamManager, url: Uri)

        public fun didPausePlayingUrl(adStreamManager: AdStreamManager, url: Uri)

        public fun didResumePlayingUrl(adStreamManager: AdStreamManager, url: Uri)

        public fun didFinishPlayingUrl(adStreamManager: AdStreamManager, url: Uri)

        public fun onError(adStreamManager: AdStreamManager, error: Error)

    }
    /**
     * Drops entries whose listener has been garbage-collected, so the list does not grow with
     * stale references.
     */
    private fun pruneListeners() {
        val i = listenerList.iterator()
        while (i.hasNext()) {
            val r = i.next()
            if (r.get() == null) {
                i.remove()
            }
        }
    }
    /**
     * Listeners are held only weakly, so the caller must keep its own reference or the listener
     * silently stops receiving calls. A listener equal to one already registered is not added
     * twice.
     */
    public fun addListener(listener: Listener) {
        pruneListeners()

        for (ref in listenerList) {
            if (ref.get() == listener) {
                return
            }
        }
        listenerList.add(WeakReference<Listener>(listener))
    }

    public fun removeListener(listener: Listener) {
        pruneListeners()

        val iterator = listenerList.iterator()
        while (iterator.hasNext()) {
            val ref = iterator.next()
            if (ref.get() == listener) {
                iterator.remove()
                break
            }
        }
    }

    private var listenerList = mutableListOf<WeakReference<Listener>>()

    /**
     * The pause, loading and buffering callbacks act only while the stream plays and
     * player.isBufferingWhilePaused is set. Each stop subtracts the time run since resumeTimestamp
     * from adBreakRemainingMillis, and each restart re-posts the end task for what is left.
     * Example: 28000 ms remain, the timer restarted at uptime 1000 and a pause comes at 6000,
     * leaving 23000 ms to post on resume.
     */
    public val playerListener: AdPlayer.Listener = object: AdPlayer.Listener {
        override fun onPlay() {}

        override fun onPause() {
            AdCoroutines.launch {
                if (!isPlayingExtendedAd) {
                    // Stop the ad break countdown while paused and keep the remaining ad break time
                    if(player.isBufferingWhilePaused){
                        handler.removeCallbacks(adBreakFinishedTask)
                        adBreakRemainingMillis -= SystemClock.uptimeMillis() - resumeTimestamp

                        latestUri?.let { latestUri ->
                            for (listener in listenerList) {
                                listener.get()?.didPausePlayingUrl(this@AdStreamManager, latestUri)
                            }
                        }
                    }
                }
            }
        }

        override fun onResume() {
            AdCoroutines.launch {
                if (!isPlayingExtendedAd) {
                    if(player.isBufferingWhilePaused){
                        resumeTimestamp = SystemClock.uptimeMillis()
                        if (handler.hasMessages(0)) {
                            handler.removeCallbacks(adBreakFinishedTask)
                        }
                        handler.postDelayed(adBreakFinishedTask, adBreakRemainingMillis)

                        latestUri?.let { latestUri ->
                            for (listener in listenerList) {
                                listener.get()?.didResumePlayingUrl(this@AdStreamManager, latestUri)
                            }
                        }
                    }
                }
            }
        }

        // When a played ad file ends, the break is ended; when the stream ends, listeners are only
        // told the URL finished.
        override fun onEnded() {
            AdCoroutines.launch {
                if (!isPlayingExtendedAd) {
                    latestUri?.let { latestUri ->
                        for (listener in listenerList) {
                            listener.get()?.didFinishPlayingUrl(this@AdStreamManager, latestUri)
                        }
                    }
                } else {
                    adBreakFinished()
                }
            }
        }

        // Errors reach listeners whether the stream or an ad file is playing.
        override fun onError(error: String) {
            AdCoroutines.launch {
                for (listener in listenerList) {
                    listener.get()?.onError(this@AdStreamManager, Error(error))
                }
            }
        }

        override fun onLoading(index: Int?) {
            AdCoroutines.launch {
                if (!isPlayingExtendedAd) {
                    // Stop the ad break countdown while loading and keep the remaining ad break time
                    if(player.isBufferingWhilePaused){
                        handler.removeCallbacks(adBreakFinishedTask)
                        adBreakRemainingMillis -= SystemClock.uptimeMillis() - resumeTimestamp
                    }
                }
            }
        }

        override fun onLoadingFinished(index: Int?) {
            AdCoroutines.launch {
                if (!isPlayingExtendedAd) {
                    if(player.isBufferingWhilePaused){
                        resumeTimestamp = SystemClock.uptimeMillis()
                        if (handler.hasMessages(0)) {
                            handler.removeCallbacks(adBreakFinishedTask)
                        }
                        handler.postDelayed(adBreakFinishedTask, adBreakRemainingMillis)
                    }
                }
            }
        }

        override fun onSeekToTrackEnd(currentTrackIndex: Int) {

        }

        override fun onBuffering() {
            AdCoroutines.launch {
                if (!isPlayingExtendedAd) {
                    // Stop the ad break countdown while buffering and keep the remaining ad break time
                    if(player.isBufferingWhilePaused){
                        handler.removeCallbacks(adBreakFinishedTask)
                        adBreakRemainingMillis -= SystemClock.uptimeMillis() - resumeTimestamp
                    }
                }
            }
        }

        override fun onBufferingFinished() {
            AdCoroutines.launch {
                if (!isPlayingExtendedAd) {
                    // Restart the ad break countdown with the remaining ad break time
                    if(player.isBufferingWhilePaused){
                        resumeTimestamp = SystemClock.uptimeMillis()
                        if (handler.hasMessages(0)) {
                            handler.removeCallbacks(adBreakFinishedTask)
                        }
                        handler.postDelayed(adBreakFinishedTask, adBreakRemainingMillis)
                    }

                }
            }
        }

        // Metadata is ignored entirely while an ad file plays. Listeners receive only the first
        // item of the list passed on, which after reassembly may not be the interactivity item,
        // since that item is appended at the end.
        override fun onMetadata(metadataList: List<AdPlayer.MetadataItem>) {
            if (!isPlayingExtendedAd) {
                AdCoroutines.launch {
                    val newMetadata = metadataList.toMutableList()

                    val interactivityItemIndex =
                        metadataList.indexOfFirst { it.value.contains(interactivityString, false) }

                    // The interactivity metadata item can span multiple metadata emissions,
                    // so its values are concatenated first
                    if (interactivityItemIndex != -1) {
                        // The first part keeps its marker; for later parts the first
                        // interactivityString.length characters are dropped, so "adwData=ab" then
                        // "adwData=cd," build "adwData=abcd,".
                        val partialContent = if (partialMetadataContent.isEmpty()) {
                            metadataList[interactivityItemIndex].value
                        } else {
                            metadataList[interactivityItemIndex].value.substring(
                                interactivityString.length
                            )
                        }

                        partialMetadataContent.append(partialContent)

                        // Until an item value ending with ',' arrives, remember when the first part
                        // was received and wait for the next emission
                        if (!isContinuedMetadataItem(metadataList[interactivityItemIndex])) {
                            // Only the arrival time of the first part is kept, so the reported
                            // timestamp matches when the item began.
                            metadataStartMillis ?: run {
                                metadataStartMillis = SystemClock.uptimeMillis()
                            }
                            return@launch
                        }

                        // The raw part is replaced by one item named title holding the whole
                        // joined value, and the buffer is cleared for the next item.
                        newMetadata.removeAt(interactivityItemIndex)

                        val metadataItem =
                            AdPlayer.MetadataItem("title", partialMetadataContent.toString())

                        newMetadata.add(metadataItem)
                        partialMetadataContent.clear()
                    }

                    // The time of the first received part is used when there is one
                    onMetadataFromPlayer(
                        newMetadata,
                        metadataStartMillis ?: SystemClock.uptimeMillis()
                    )
                    if (newMetadata.isNotEmpty()) {
                        val metaDataItem = newMetadata[0]
                        for (listener in listenerList) {
                            listener.get()?.onMetadataChanged(
                                this@AdStreamManager,
                                metaDataItem
                            )
                        }
                    }
                    // Cleared after each pass that reaches this point, so the next item times
                    // itself afresh.
                    metadataStartMillis = null
                }
            }
        }
    }

    // Returns true for a null item or a value ending with ','
    private fun isContinuedMetadataItem(item: AdPlayer.MetadataItem?): Boolean {
        // Items reaching this check contain the marker, so value is never empty and last() does
        // not throw.
        if( item == null ) {
            return true
        }
        val lastChar: Char = item.value.last()
        return lastChar == ','
    }

    /**
     * Taken from settings when one is given, otherwise a new ExoAdPlayer; this declaration must
     * stay above the init block that registers the listener on it.
     */
    public var player: AdPlayer = settings?.adPlayerInstance ?: ExoAdPlayer()

    private var metadataStartMillis: Long? = null

    private var partialMetadataContent = StringBuilder()

    // Marker of the interactivity metadata item within a metadata value
    private var interactivityString = "adwData="

    // True while an ad media file is played instead of the stream
    public var isPlayingExtendedAd: Boolean = false

    /**
     * Set by playUri and passed to the pause, resume and finish callbacks; those callbacks are
     * skipped while it is null.
     */
    public var latestUri: Uri? = null

    /**
     * Non-null only from the first adBreakDetected of a break until adBreakFinished.
     */
    internal var adBreakManager: AdPlaybackManager? = null

    /**
     * Ends the current ad break: completes the current ad if needed and emits AllAdsCompleted.
     */
    public fun adBreakFinished() {
        // Nothing happens when no break is active, so repeated calls from the timer, stop and
        // onEnded are harmless.
        adBreakManager?.let { manager ->
            handler.removeCallbacks(adBreakFinishedTask)
            // The current ad is completed only when one is selected and has not already reached
            // Completed, so it is not completed twice.
            val currentAdIndex = manager.currentIndex
            if (currentAdIndex != -1) {
                val currentStatus = manager.states[currentAdIndex]
                if (currentStatus != AdEvent.Type.State.Completed) {
                    manager.completeCurrentAd()
                }
            }
            // Resets the same per-break lists and counters that adBreakDetected fills, detaches
            // the manager from the player and reports AllAdsCompleted before listeners are told.
            manager.currentIndex = -1

            manager.adCount = 0
            manager.states.clear()
            manager.startedFlags.clear()
            manager.durations.clear()
            manager.skippableFlags.clear()
            manager.adIdMap.clear()
            manager.tracker?.stop()

            manager.trackingManager = AdTracker()
            manager.positionTracker.reset()
            manager.adPlayer?.removeListener(manager)
            manager.active = false
            manager.adPlayer = null
            manager.dispatchEvent(AdEventImpl(AdEvent.Type.State.AllAdsCompleted, null))

            for (listener in listenerList) {
                listener.get()?.adBreakEnded(this, manager)
            }
            // Must run before adBreakManager is cleared, because the event reads the manager's ads
            // and analytics data.
            logAdBreakEnded()
            adBreakManager = null
        }
    }

    private fun logAdBreakEnded() {
        val attributes = mutableMapOf<String, Any>().apply {
            putAll(AnalyticsEvent.buildParams( adBreakManager, adBreakManager?.ads?.getOrNull(adBreakManager?.currentIndex ?: -1), null))
        }

        val event = AnalyticsEvent(
            "ad-stream-manager-ad-break-ended",
            "ADREN",
            AnalyticsCollector.Level.INFO,
            attributes,
            adBreakManager?.analyticsData?.customData?.params)
        SdkContext.analyticsDispatcher?.dispatch(event)
    }

    private fun logAdBreakStarted() {
        val attributes = mutableMapOf<String, Any>().apply {
            putAll(AnalyticsEvent.buildParams( adBreakManager, adBreakManager?.ads?.getOrNull(adBreakManager?.currentIndex ?: -1), null))
        }

        val event = AnalyticsEvent(
            "ad-stream-manager-ad-break-started",
            "ADREN",
            AnalyticsCollector.Level.INFO,
            attributes,
            adBreakManager?.analyticsData?.customData?.params)
        SdkContext.analyticsDispatcher?.dispatch(event)
    }

    /**
     * Message text is cut to 200 characters before it is sent.
     */
    private fun logLoadAdError(error: String) {
        val attributes = mutableMapOf<String, Any>().apply {
            put("error", SDKError.SDKErrorCode.PLAYBACK_ERROR.rawValue.toString())
            put("errorMessage", error.take(200))
        }

        val event = AnalyticsEvent(
            "ad-stream-manager-load-ad-error",
            "ADREN",
            AnalyticsCollector.Level.ERROR,
            attributes)
        SdkContext.analyticsDispatcher?.dispatch(event)
    }

    internal fun logPlayError(error: String) {
        val attributes = mutableMapOf<String, Any>().apply {
            put("error", SDKError.SDKErrorCode.PLAYBACK_ERROR.rawValue.toString())
            put("errorMessage", error.take(200))
        }

        val event = AnalyticsEvent(
            "ad-stream-manager-play-error",
            "ADREN",
            AnalyticsCollector.Level.ERROR,
            attributes)

        SdkContext.analyticsDispatcher?.dispatch(event)
    }

    /**
     * Bound to the main looper, so the break-end task always runs on the main thread whatever
     * thread posted it.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Milliseconds left in the current break; set from the announced duration in adBreakDetected
     * and reduced each time the countdown stops.
     */
    private var adBreakRemainingMillis = -1L
    /**
     * Uptime at which the countdown last started or restarted; the next stop measures elapsed time
     * from it.
     */
    private var resumeTimestamp: Long = 0

    private val adBreakFinishedTask = Runnable { adBreakFinished() }

    /**
     * Turns off the asset-caching hint and takes the queueing hint from settings, defaulting to
     * off.
     */
    init {
        player.enqueueEnabledHint = settings?.enqueueEnabled ?: false
        player.cacheAssetsHint = false
        player.addListener(playerListener)
    }

    /**
     * isReconnecting only suppresses willStartPlayingUrl, so a reconnect replays the URL without
     * telling listeners a new one starts. Returning to the stream here also clears the ad-file
     * flag.
     */
    public fun playUri(uri: Uri, isReconnecting: Boolean) {
        try {
            isPlayingExtendedAd = false

            // The queue is emptied first, so the new URL replaces the stream that was playing.
            player.reset()
            player.enqueue(uri.toString(), 0)
            player.load(uri.toString())

            if (!isReconnecting) {
                for (listener in listenerList) {
                    listener.get()?.willStartPlayingUrl(this, uri)
                }
            }
            latestUri = uri

            player.play()
        } catch (err: Exception) {
            logPlayError(err.message ?: "unknown")
        }
    }

    /**
     * The remaining time is the duration minus time already passed since detection; if
     * secondsToMillis gives 30000 for 30.0 and detection was 2000 ms ago, the timer is set for
     * 28000 ms. Only the first detection creates a manager and notifies listeners, but every call
     * re-arms the timer with the newly computed time and requests another ad.
     */
    public fun adBreakDetected(url: String?, adId: String?, duration: Double, detectionTimestamp: Long) {
        adBreakRemainingMillis =
            duration.secondsToMillis() - (SystemClock.uptimeMillis() - detectionTimestamp)
        if (adBreakManager == null) {
            val manager = AdPlaybackManager()
            adBreakManager = manager
            manager.streamManager = this
            manager.videoViewId = settings?.videoViewId
            for (listener in listenerList) {
                listener.get()?.adBreakStarted(this, manager)
            }
            logAdBreakStarted()
            // Listeners and the module bridge get the manager before it is bound to the player and
            // receives FirstAdWillInitialize.
            ModuleAdBridge.attachToAdBreakManager(manager)

            // Bind the new ad break to the stream player and reset its state
            adBreakManager?.let { breakManager ->
                if (breakManager.active) {
                    breakManager.adPlayer?.removeListener(breakManager)
                    breakManager.active = false
                }
                breakManager.adPlayer = player
                breakManager.currentIndex = -1
                breakManager.adCount = 0
                breakManager.states.clear()
                breakManager.startedFlags.clear()
                breakManager.durations.clear()
                breakManager.skippableFlags.clear()
                breakManager.adIdMap.clear()
                // The timer and listener registration follow the list resets, so tracking starts
                // on empty state.
                breakManager.tracker = PlaybackTimer(breakManager.adPlayer)
                breakManager.tracker?.setListener(breakManager)
                breakManager.trackingManager = AdTracker()
                breakManager.positionTracker.reset()
                breakManager.dispatchEvent(AdEventImpl(AdEvent.Type.State.FirstAdWillInitialize, null))
                breakManager.adPlayer?.addListener(breakManager)
                breakManager.active = true
                breakManager.tracker?.start()
            }
        }

        if (adBreakManager != null) {
            resumeTimestamp = SystemClock.uptimeMillis()
            handler.removeCallbacks(adBreakFinishedTask)
            handler.postDelayed(adBreakFinishedTask, adBreakRemainingMillis)
        }
        getAdFromUrl(url, adId, duration, detectionTimestamp)

    }

    /**
     * The HTML is stored by ad ID even when no loaded ad has that ID yet; a loaded ad with a
     * matching ID gets it now and an AdUpdated event is sent.
     */
    public fun companionDetected(adId: String, htmlData: String) {
        adBreakManager?.let { manager ->
            manager.adIdMap[adId] = htmlData

            manager.ads.find { it.id == adId }?.let { match ->
                match.setHtmlCompanion(htmlData)
                manager.dispatchEvent(AdEventImpl(AdEvent.Type.State.AdUpdated, match))
            }
        }
    }
    /**
     * With a URL, the ad request waits for AdvertisingIdCallbackTask on an IO coroutine and
     * returns without adding anything here; the fallback ad travels in AdFetchRequest. With no
     * URL, or when starting that work throws, the empty fallback ad is added at once under
     * defaultId.
     */
    internal fun getAdFromUrl(url: String?, defaultId: String?, durationSeconds: Double, timestampMillis: Long) {
        val fallbackAd = AdDataImpl(
            inlineAd = Ad(inLine = InLine(creatives = mutableListOf(
                Creative(linear = Linear(), companionAds = CompanionAds(companionList = ArrayList()))))),
            wrapperAds = emptyList()
        )
        if (url != null) {
            try {
                // Each request gets a fresh random transaction ID, with the advertising ID and
                // limit-tracking flag from the callback.
                val completionBlock: (String?, Boolean) -> Unit = { maid, limitAdTracking ->
                    val macroContext = MacroContext(
                        transactionId = UUID.randomUUID().toString(),
                        ifa = maid,
                        limitAdTracking = limitAdTracking)
                    adBreakManager?.requestMacroContext = macroContext
                    val request = AdRequest.Builder().withUrlString(url).withAnalyticsCustomData(
                        adBreakManager?.analyticsCustomData).build()
                    adBreakManager?.analyticsData = request.analyticsLifecycle
                    val connection = AdRequestConnection(request)

                    connection.requestAdsList(macroContext,
                        AdFetchCallback(AdFetchRequest(this@AdStreamManager, defaultId, durationSeconds, timestampMillis, fallbackAd)))
                }
                // The completion block runs after this method has returned, and it reads
                // adBreakManager then; if the break has already ended, the manager-related steps
                // are skipped.
                CoroutineScope(Dispatchers.IO).launch { AdvertisingIdCallbackTask(completionBlock).run() }
                return
            } catch (e: Exception) {
                logLoadAdError(e.message ?: "unknown")
            }
        }

        fallbackAd.id = defaultId

        // An analytics lifecycle is created only when the manager has none, keeping its custom
        // data.
        if (adBreakManager?.analyticsData == null) {
            adBreakManager?.let { manager ->
                manager.analyticsData = AnalyticsLifecycle(manager.analyticsData?.customData)
            }
        }

        adBreakManager?.addAd(fallbackAd, durationSeconds, timestampMillis, false)
    }
}
