/*
 * Plays an ordered list of ads through a single AdPlayer. prepare() rebuilds the ad list and the
 * per-ad state lists, enqueues every media URL, attaches to the player and moves to the first ad.
 * Player callbacks are re-run through AdCoroutines; they update the state of the active ad and fan
 * out listener events, module events, tracking calls and analytics. Finishing, skipping or a track
 * change advances activeIndex; passing the last ad triggers AllAdsCompleted and detaches from the
 * player. PlaybackTimer reports elapsed seconds to onElapsed, which turns them into progress
 * positions through PositionTracker. Playback calls only take effect after prepare() has created
 * the player.
 */
package com.obleno.obfuscated.manager

import com.ad.core.adBaseManager.AdBaseManagerAdapter
import com.ad.core.adBaseManager.AdBaseManagerListener
import com.ad.core.adBaseManager.AdEvent
import com.ad.core.adBaseManager.AdPlayer
import com.ad.core.adFetcher.model.Tracking
import com.ad.core.adManager.AdManager
import com.ad.core.adManager.AdManagerListener
import com.ad.core.adManager.AdManagerSettings
import com.ad.core.analytics.AnalyticsCollector
import com.ad.core.analytics.AnalyticsCustomData
import com.ad.core.analytics.AnalyticsEvent
import com.ad.core.cache.AssetQuality
import com.ad.core.cache.CachePolicy
import com.ad.core.macro.VASTErrorCode
import com.ad.core.utils.SDKError
import com.obleno.obfuscated.analytics2.AnalyticsLifecycle
import com.obleno.obfuscated.context.SdkContext
import com.obleno.obfuscated.device2.AdCoroutines
import com.obleno.obfuscated.macros.secondsToMillis
import com.obleno.obfuscated.modules2.AdData2
import com.obleno.obfuscated.modules2.AdManager2
import com.obleno.obfuscated.modules2.ModuleAdBridge
import com.obleno.obfuscated.modules2.ModuleEvent
import com.obleno.obfuscated.tracking.AdEventImpl
import com.obleno.obfuscated.tracking.AdTracker
import com.obleno.obfuscated.tracking.ExoAdPlayer
import com.obleno.obfuscated.tracking.PlaybackTimer
import com.obleno.obfuscated.tracking.PositionTracker
import com.obleno.obfuscated.vast2.MacroContext
import java.lang.ref.WeakReference
import kotlin.math.abs

/**
 * [AdManager] that plays a list of ads through an [AdPlayer], keeps the state of each ad,
 * fires tracking and analytics events and forwards ad events to the registered listeners.
 */
internal class AdManagerImpl(
    ads: MutableList<AdData2>,
    private val noAdErrors: Map<Int, List<String>>?
) : AdManager, AdManager2, AdPlayer.Listener, PlaybackTimer.Listener {

    /**
     * Snapshot of the constructor list. prepare() rebuilds the live list from it, so ads added
     * with addAd() are dropped on the next prepare.
     */
    private val originalAds: List<AdData2> = ads.toList()
    /**
     * Read only inside prepare(), so a change made after prepare() takes effect at the next
     * prepare().
     */
    private var settings: AdManagerSettings? = null

    // Weak references to the registered listeners and adapter.
    private var listener: WeakReference<AdManagerListener>? = null
    private var baseListener: WeakReference<AdBaseManagerListener>? = null
    private var adapter: WeakReference<AdBaseManagerAdapter>? = null

    /**
     * prepare() overwrites these only with non-null settings values, so a value from an earlier
     * prepare stays when the new settings leave that field null.
     */
    private var cachePolicies: Set<CachePolicy> = emptySet()
    private var assetQuality: AssetQuality = AssetQuality.HIGH
    private var enqueueEnabled: Boolean = true
    /**
     * Copied from the settings by prepare() and converted with toInt().
     */
    override var videoViewId: Int? = null
        private set

    /**
     * Replaced as a whole whenever analyticsCustomData is set; it is not edited in place.
     */
    internal var analyticsData: AnalyticsLifecycle? = null

    override fun setAdapter(adapter: AdBaseManagerAdapter) { this.adapter = WeakReference(adapter) }

    override var analyticsCustomData: AnalyticsCustomData?
        get() = analyticsData?.customData
        set(value) {
        // Keeps the id of the existing lifecycle so later events stay grouped under it; a new
        // lifecycle is created only when none exists yet.
        val previous = analyticsData
        analyticsData = if (previous != null) AnalyticsLifecycle(value, previous.id) else AnalyticsLifecycle(value)
    }

    override val analyticsLifecycle: AnalyticsLifecycle? get() = analyticsData
    override var adManagerSettings: AdManagerSettings?
        get() = settings
        set(value) { this.settings = value }
    override fun macroContext(): MacroContext? = requestMacroContext
    override val adapterRef: WeakReference<AdBaseManagerAdapter>? get() = adapter
    override fun setListener(listener: AdManagerListener) { this.listener = WeakReference(listener) }
    override fun setListener(listener: AdBaseManagerListener) { this.baseListener = WeakReference(listener) }

    /**
     * WeakReference does not override equals, so adding the same listener twice leaves two entries
     * in the set, and it is notified twice.
     */
    fun addModuleListener(listener: AdBaseManagerListener) { moduleListeners.add(WeakReference(listener)) }

    // Playback state of the ad list.
    override var adPlayer: AdPlayer? = null
        private set
    /**
     * -1 means there is no current ad. Otherwise it indexes ads, adStates, adPlayed and
     * adDurations together.
     */
    private var activeIndex = -1
    /**
     * True from the end of prepare() until the list completes. Player callbacks and
     * finishCurrentAd do nothing while it is false.
     */
    private var isAdManagerActive = false
    /**
     * Set when the end of the list is reached. It stops play() and skipCurrentAd from completing
     * an empty list a second time.
     */
    private var allAdsCompleted = false
    private var autoPlayAfterEnded = false
    /**
     * Null until the first advance, so MUTE and UNMUTE tracking fire only after a known starting
     * volume has been recorded.
     */
    private var isMuted: Boolean? = null

    /**
     * The keys of noAdErrors are ad slots. The method is called with activeIndex when an ad starts
     * and with ads.size after the last ad. With ads of size 2 and the map {2: [u]}, u is reported
     * once, at completion. Each URL produces an analytics event, an EmptyAd listener event and a
     * no-ad tracking call. The analytics parameters use the active ad, not the slot passed in.
     */
    private fun emitEmptyAdErrors(index: Int) {
        noAdErrors?.get(index)?.forEach { url ->
            val currentAd = ads.getOrNull(activeIndex)
            val eaData = LinkedHashMap<String, Any>(AnalyticsEvent.buildParams(this, currentAd, null))
            val event = AnalyticsEvent(
                "ad-manager-empty-ad",
                "ADREN",
                AnalyticsCollector.Level.INFO,
                eaData,
                analyticsLifecycle?.customData?.params
            )
            SdkContext.analyticsDispatcher?.dispatch(event)
            dispatchEvent(
                AdEventImpl(
                    AdEvent.Type.Other.EmptyAd,
                    null,
                    mapOf(
                        AdEvent.ExtraAdDataKeys.EVENT_NO_AD_URL_KEY.rawValue to url
                    )
                )
            )
            adTracker.fireNoAd(this, url, true)
        }
    }

    /**
     * This is the same list object that was passed to the constructor, so prepare() and addAd()
     * change the caller's list too.
     */
    override val ads: MutableList<AdData2> = ads
    private val moduleListeners = HashSet<WeakReference<AdBaseManagerListener>>()
    /**
     * adStates, adPlayed and adDurations each hold one entry per ad. prepare() creates the entries
     * and addAd() adds one to each list.
     */
    private val adStates = ArrayList<AdEvent.Type.State>()
    private val adPlayed = ArrayList<Boolean>()
    private val adDurations = ArrayList<Double?>()
    private val adTracker = AdTracker()
    internal var requestMacroContext: MacroContext? = null
    private var progressTimer: PlaybackTimer? = null
    private val positionTracker = PositionTracker()

    private var currentPlayerActionCount = 0

    // Runs the player callbacks through the shared coroutine runner.
    private fun onMainActor(action: () -> Unit) {
        AdCoroutines.launch { action() }
    }

    /**
     * When prepare() ran on an empty list, activeIndex is -1 and ads.size - 1 is also -1.
     * advanceToNextAd therefore takes its end-of-list branch, reporting empty-ad errors for slot 0
     * and AllAdsCompleted.
     */
    override fun play() {
        val index = activeIndex
        if (index == -1 && ads.size == 0 && !allAdsCompleted) {
            advanceToNextAd()
            return
        }
        // Calling play() before any ad is active only logs an integration event and then
        // continues.
        if (activeIndex == -1) {
            val eaData = LinkedHashMap<String, Any>(AnalyticsEvent.buildParams(this, null, null))
            val event = AnalyticsEvent(
                "ad-manager-play-no-prepare",
                "INTEGRATION",
                AnalyticsCollector.Level.INFO,
                eaData,
                analyticsLifecycle?.customData?.params
            )
            SdkContext.analyticsDispatcher?.dispatch(event)
        }
        val mAdPlayer = adPlayer ?: return
        // Unknown matches none of the states below, so nothing is played when there is no active
        // ad.
        val state = if (activeIndex == -1) AdEvent.Type.State.Unknown else adStates[activeIndex]
        if (state == AdEvent.Type.State.Initialized || state == AdEvent.Type.State.PreparingForPlay || state == AdEvent.Type.State.ReadyForPlay) {
            // Starts playback only from position zero. A paused ad is restarted through resume(),
            // which accepts DidPausePlaying.
            if (mAdPlayer.currentTime == 0.0) {
                mAdPlayer.play()

                val eData = LinkedHashMap<String, Any>(AnalyticsEvent.buildParams(this, ads.getOrNull(activeIndex), null))
                val event = AnalyticsEvent(
                    "ad-manager-play",
                    "ADREN",
                    AnalyticsCollector.Level.INFO,
                    eData,
                    analyticsLifecycle?.customData?.params
                )
                SdkContext.analyticsDispatcher?.dispatch(event)
            }
        }
    }

    /**
     * pause() has an effect only in a playing, loading, loaded or buffering state. In any other
     * state, and before prepare(), only the analytics hint is sent.
     */
    override fun pause() {
        if (activeIndex == -1) {
            val eaData = LinkedHashMap<String, Any>(AnalyticsEvent.buildParams(this, null, null))
            val event = AnalyticsEvent(
                "ad-manager-pause-no-prepare",
                "INTEGRATION",
                AnalyticsCollector.Level.INFO,
                eaData,
                analyticsLifecycle?.customData?.params
            )
            SdkContext.analyticsDispatcher?.dispatch(event)
        }
        val mAdPlayer = adPlayer ?: return
        val state = if (activeIndex == -1) AdEvent.Type.State.Unknown else adStates[activeIndex]
        if (state == AdEvent.Type.State.DidStartPlaying ||
            state == AdEvent.Type.State.DidResumePlaying ||
            state == AdEvent.Type.State.PreparingForPlay ||
            state == AdEvent.Type.State.ReadyForPlay ||
            state == AdEvent.Type.State.WillStartBuffering ||
            state == AdEvent.Type.State.DidFinishBuffering
        ) {
            mAdPlayer.pause()

            val eData = LinkedHashMap<String, Any>(AnalyticsEvent.buildParams(this, ads.getOrNull(activeIndex), null))
            val event = AnalyticsEvent(
                "ad-manager-pause",
                "ADREN",
                AnalyticsCollector.Level.INFO,
                eData,
                analyticsLifecycle?.customData?.params
            )
            SdkContext.analyticsDispatcher?.dispatch(event)
        }
    }

    /**
     * Unlike play() and pause(), resume() sends no analytics hint when nothing is prepared; it
     * just returns.
     */
    override fun resume() {
        val mAdPlayer = adPlayer ?: return
        val state = if (activeIndex == -1) AdEvent.Type.State.Unknown else adStates[activeIndex]
        if (state == AdEvent.Type.State.DidPausePlaying ||
            state == AdEvent.Type.State.PreparingForPlay ||
            state == AdEvent.Type.State.ReadyForPlay ||
            state == AdEvent.Type.State.WillStartBuffering ||
            state == AdEvent.Type.State.DidFinishBuffering
        ) {
            mAdPlayer.play()

            val eData = LinkedHashMap<String, Any>(AnalyticsEvent.buildParams(this, ads.getOrNull(activeIndex), null))
            val event = AnalyticsEvent(
                "ad-manager-resume",
                "ADREN",
                AnalyticsCollector.Level.INFO,
                eData,
                analyticsLifecycle?.customData?.params
            )
            SdkContext.analyticsDispatcher?.dispatch(event)
        }
    }

    override fun prepare() {
        val prepareData = LinkedHashMap<String, Any>(AnalyticsEvent.buildParams(this, null, null))
        val prepareEvent = AnalyticsEvent(
            "ad-manager-prepare",
            "ADREN",
            AnalyticsCollector.Level.INFO,
            prepareData,
            analyticsLifecycle?.customData?.params
        )
        SdkContext.analyticsDispatcher?.dispatch(prepareEvent)

        // Restores the constructor list, so any ads added since the last prepare are dropped.
        ads.clear()
        ads.addAll(originalAds)

        // Detaches from the previous player first, so callbacks from that player no longer reach
        // this manager.
        if (isAdManagerActive) {
            adPlayer?.removeListener(this)
            isAdManagerActive = false
        }

        val currentSettings = settings
        // A player supplied in the settings is reused; otherwise a new ExoAdPlayer is created on
        // every prepare.
        adPlayer = currentSettings?.adPlayerInstance ?: ExoAdPlayer()
        currentSettings?.cachePolicy?.let { cachePolicies = it }
        currentSettings?.assetQuality?.let { assetQuality = it }
        currentSettings?.enqueueEnabled?.let { enqueueEnabled = it }
        currentSettings?.videoViewId?.let { videoViewId = it.toInt() }
        // The player is told to cache assets only when the ASSETS policy is in the set.
        adPlayer?.cacheAssetsHint = cachePolicies.contains(CachePolicy.ASSETS)
        adPlayer?.enqueueEnabledHint = enqueueEnabled
        ads.forEach { it.assetQuality = assetQuality }

        // The timer holds the manager weakly. A timer from an earlier prepare is stopped first.
        progressTimer?.stop()
        progressTimer = PlaybackTimer(adPlayer).apply {
            setListener(this@AdManagerImpl)
        }

        dispatchEvent(
            AdEventImpl(
                AdEvent.Type.State.FirstAdWillInitialize,
                null
            )
        )
        // Resets the index and clears the per-ad lists before refilling them, so a second
        // prepare() starts from the same state as the first.
        activeIndex = -1
        currentPlayerActionCount = 0
        allAdsCompleted = false
        adStates.clear()
        adPlayed.clear()
        adDurations.clear()
        // Each ad starts as Initialized, not yet played, with an unknown duration, and listeners
        // receive one Initialized event per ad.
        ads.indices.forEach { idx ->
            adStates.add(AdEvent.Type.State.Initialized)
            adPlayed.add(false)
            adDurations.add(null)
            dispatchEvent(
                AdEventImpl(
                    adStates[idx],
                    ads[idx]
                )
            )
        }

        // The listener is added only after the state lists exist, so callbacks that index them
        // find an entry for every ad.
        adPlayer?.addListener(this)

        isAdManagerActive = true

        // Every ad is enqueued by its index, with an empty string when it has no media URL.
        for (index in ads.indices) {
            adPlayer?.enqueue(ads[index].mediaUrlString ?: "", index)
        }

        dispatchModuleEvent(ModuleEvent(AdEvent.Type.Other.Prepare, this))
        progressTimer?.start()
        // With ads, this moves to index 0 and loads or prepares it. With none, only ReadyForPlay
        // is sent with no ad; completion then waits for play() or skipAd().
        if (ads.size > 0) {
            advanceToNextAd()
        } else {
            dispatchEvent(
                AdEventImpl(
                    AdEvent.Type.State.ReadyForPlay,
                    null
                )
            )
        }
    }

    /**
     * The analytics event goes out even when there is no player; everything after it needs one.
     */
    override fun reset() {
        val resetData = LinkedHashMap<String, Any>(AnalyticsEvent.buildParams(this, ads.getOrNull(activeIndex), null))
        val resetEvent = AnalyticsEvent(
            "ad-manager-reset",
            "ADREN",
            AnalyticsCollector.Level.INFO,
            resetData,
            analyticsLifecycle?.customData?.params
        )
        SdkContext.analyticsDispatcher?.dispatch(resetEvent)
        val player = adPlayer ?: return

        // Marks every ad after the current one as NotUsed, so advanceToNextAd reports each of them
        // and passes over it instead of loading it.
        if (activeIndex != -1) {
            for (i in activeIndex + 1 until ads.size) {
                adStates[i] = AdEvent.Type.State.NotUsed
            }
        }

        // With false, no seek is made on the player; the finish runs through onSeekToTrackEnd and
        // the coroutine runner instead.
        skipCurrentAd(false)

        player.removeListener(this)
        player.reset()
        (player as? ExoAdPlayer)?.release()
        this.adPlayer = null
    }

    override fun skipAd() {
        if (activeIndex == -1) {
            val eaData = LinkedHashMap<String, Any>(AnalyticsEvent.buildParams(this, null, null))
            val event = AnalyticsEvent(
                "ad-manager-skip-no-prepare",
                "INTEGRATION",
                AnalyticsCollector.Level.INFO,
                eaData,
                analyticsLifecycle?.customData?.params
            )
            SdkContext.analyticsDispatcher?.dispatch(event)
        }
        // Seeks the player to the end of the track; the callbacks that follow drive finishing and
        // advancing.
        skipCurrentAd(true)

        val skipData = LinkedHashMap<String, Any>(AnalyticsEvent.buildParams(this, ads.getOrNull(activeIndex), null))
        val skipEvent = AnalyticsEvent(
            "ad-manager-skip",
            "ADREN",
            AnalyticsCollector.Level.INFO,
            skipData,
            analyticsLifecycle?.customData?.params
        )
        SdkContext.analyticsDispatcher?.dispatch(skipEvent)
    }

    /**
     * The new ad is inserted right after the current one, so it plays next. With activeIndex -1 it
     * goes to the front of the list.
     */
    override fun addAd(adData: AdData2) {
        val addedData = LinkedHashMap<String, Any>(AnalyticsEvent.buildParams(this, adData, null))
        val addedEvent = AnalyticsEvent(
            "ad-manager-add-ad",
            "ADREN",
            AnalyticsCollector.Level.INFO,
            addedData,
            analyticsLifecycle?.customData?.params
        )
        SdkContext.analyticsDispatcher?.dispatch(addedEvent)
        ads.add(activeIndex + 1, adData)
        adStates.add(activeIndex + 1, AdEvent.Type.State.Initialized)
        adPlayed.add(activeIndex + 1, false)
        adDurations.add(null)
        dispatchModuleEvent(ModuleEvent(AdEvent.Type.Other.AdAdded, this, adData))
        dispatchEvent(
            AdEventImpl(
                AdEvent.Type.State.Initialized,
                adData
            )
        )
        adPlayer?.enqueue(adData.mediaUrlString ?: "", activeIndex + 1)
    }

    /**
     * A null isSkip counts as false. Without an active manager it returns at once, so the
     * callbacks of a detached player cannot advance the list.
     */
    fun finishCurrentAd(isSkip: Boolean?) {
        val isSkipping = isSkip ?: false
        if (!isAdManagerActive) return

        if (activeIndex != -1) {
            // A skip reports the full duration as elapsed. For a 30 s ad, onElapsed(30) gives
            // progress 1.0, so all remaining positions fire. Otherwise the elapsed time is taken
            // from the timer.
            if (isSkipping) {
                onElapsed(getCurrentDuration())
            } else {
                progressTimer?.computeElapsed()
            }
            progressTimer?.flush()

            progressTimer?.computeElapsed()

            // DidFinishPlaying is sent only for an ad that actually started. Every ad that was
            // active still gets Completed in advanceToNextAd.
            if (adPlayed[activeIndex]) {
                setState(AdEvent.Type.State.DidFinishPlaying)
            }
        }
        advanceToNextAd()
    }

    /**
     * Marks the current ad Completed, then either ends the list or activates the next usable ad,
     * recursing past NotUsed ads and ads without selected media.
     */
    private fun advanceToNextAd() {
        if (activeIndex in 0..(ads.size - 1)) {
            setState(AdEvent.Type.State.Completed)
        }
        // This also holds when the list is empty and activeIndex is -1, which is how an empty
        // prepare completes.
        if (activeIndex == ads.size - 1) {
            emitEmptyAdErrors(ads.size)
            activeIndex = -1
            dispatchEvent(AdEventImpl(AdEvent.Type.State.AllAdsCompleted, null))
            progressTimer?.stop()
            allAdsCompleted = true
            autoPlayAfterEnded = false
            adPlayer?.removeListener(this)
            isAdManagerActive = false
            // The player is reset, not released, so a later prepare() can still reuse a player
            // that came from the settings.
            adPlayer?.reset()
        } else {
            activeIndex++
            isMuted = adPlayer?.volume == 0.0f
            // A NotUsed ad is reported and then skipped. With 3 ads, active index 0 and ad 1
            // NotUsed: ad 0 becomes Completed, ad 1 sends NotUsed, the recursive call marks ad 1
            // Completed, and ad 2 is loaded.
            if (adStates.get(activeIndex) == AdEvent.Type.State.NotUsed) {
                dispatchCurrentState()
                advanceToNextAd()
                return
            }

            // Clears the timer, the record of fired ads and the position schedule, so each ad's
            // tracking starts fresh.
            progressTimer?.reset()
            adTracker.firedAds.clear()
            positionTracker.reset()

            currentPlayerActionCount++

            if (ads.get(activeIndex).isMediaSelected) {
                // The ad may already have been preloaded after enqueue. Initialized loads its URL.
                // PreparingForPlay holds the timer until loading finishes. ReadyForPlay fires the
                // Loaded position at once, because onLoadingFinished has already run for it.
                when (adStates.get(activeIndex)) {
                    AdEvent.Type.State.Initialized -> {
                        adPlayer?.load(ads.get(activeIndex).mediaUrlString ?: "")
                        Unit
                    }
                    AdEvent.Type.State.PreparingForPlay -> progressTimer?.pause()
                    AdEvent.Type.State.ReadyForPlay -> {
                        positionTracker.skipTo(AdEvent.Type.Position.Loaded)?.let {
                            dispatchPositions(it)
                        }
                    }
                    else -> Unit
                }
                // Set by onEnded(). It is cleared before play(), or when the last ad ends, so only
                // one automatic start follows each ended ad.
                if (autoPlayAfterEnded) {
                    autoPlayAfterEnded = false
                    play()
                }
            } else {
                // An ad without selected media gets a FILE_NOT_FOUND error, is set to Unknown and
                // is passed over.
                handleError(null, VASTErrorCode.FILE_NOT_FOUND)
                setState(AdEvent.Type.State.Unknown)
                advanceToNextAd()
            }
        }
    }

    /**
     * Setting the flag before finishing makes the next ad start automatically once advanceToNextAd
     * activates it.
     */
    override fun onEnded() {
        onMainActor {
            autoPlayAfterEnded = true
            finishCurrentAd(null)
        }
    }

    /**
     * Repeated play callbacks for the same ad, such as after a resume, do nothing, because
     * startPlayingCurrentAd checks adPlayed.
     */
    override fun onPlay() {
        onMainActor {
            startPlayingCurrentAd()
        }
    }

    private fun startPlayingCurrentAd() {
        if (!isAdManagerActive) return
        if (activeIndex == -1) return
        // The adPlayed guard makes the start event and the impression fire at most once per ad in
        // each prepare.
        if (adPlayed[activeIndex]) return

        emitEmptyAdErrors(activeIndex)

        adStates[activeIndex] = AdEvent.Type.State.DidStartPlaying
        adPlayed[activeIndex] = true
        // The player duration is taken only while none is stored. getCurrentDuration falls back to
        // the ad's own duration when the player gives none.
        if (adDurations[activeIndex] == null) {
            adDurations[activeIndex] = adPlayer?.duration
        }
        // The position schedule is built with the duration as known at this moment. With a
        // duration of 0, onElapsed fires no positions.
        positionTracker.addProgressPositions(ads[activeIndex], getCurrentDuration())
        // Backdated by the time the player has already played of this ad: an ad reached by a
        // track change is under way by the time the queued change runs here.
        progressTimer?.startAt(adPlayer?.currentTime ?: 0.0)
        dispatchEvent(AdEventImpl(AdEvent.Type.State.DidStartPlaying, ads[activeIndex]))
        progressTimer?.computeElapsed()
        // The impression fires after listeners have seen DidStartPlaying for this ad.
        adTracker.fireImpression(this, ads[activeIndex], true)
    }

    override fun onVolumeChanged(volume: Float) {
        onMainActor {
            super.onVolumeChanged(volume)
            notifyVolumeChanged(volume)
        }
    }

    override fun onMetadata(metadataList: List<AdPlayer.MetadataItem>) {
        super.onMetadata(metadataList)
    }

    /**
     * The analytics error is sent immediately on the calling thread. The listener notification
     * goes through the coroutine runner and only while the manager is active.
     */
    override fun onError(error: String) {
        val errorAdData = ads.getOrNull(activeIndex)
        dispatchError(errorAdData, error)
        onMainActor {
            if (isAdManagerActive) handleError(Error(error), null)
        }
    }

    /**
     * Treated as a normal finish: elapsed time comes from the timer, not from the full duration.
     */
    override fun onSeekToTrackEnd(currentTrackIndex: Int) {
        onMainActor {
            finishCurrentAd(false)
        }
    }

    /**
     * The player has already moved on by itself. The old ad is finished as a skip with full
     * progress, and the new active ad is started at once, without waiting for a play callback.
     */
    override fun onTrackChanged(newTrackIndex: Int) {
        onMainActor {
            finishCurrentAd(true)
            startPlayingCurrentAd()
        }
    }

    override fun onVideoSizeChanged(
        player: AdPlayer,
        width: Int,
        height: Int
    ) {
        super.onVideoSizeChanged(player, width, height)
    }

    /**
     * A null index means the active ad. The timer is paused only for the active ad while it is
     * still Initialized, so loading time does not count as playback. Indexes outside the list are
     * ignored.
     */
    override fun onLoading(index: Int?) {
        onMainActor {
            if (!isAdManagerActive) return@onMainActor
            val idx = index ?: activeIndex
            if (activeIndex != -1 && activeIndex == idx && adStates[activeIndex] == AdEvent.Type.State.Initialized) {
                progressTimer?.pause()
            }
            if (idx >= 0 && idx < ads.size) {
                adStates[idx] = AdEvent.Type.State.PreparingForPlay
                dispatchEvent(AdEventImpl(adStates[idx], ads[idx]))
            }
        }
    }

    override fun onLoadingFinished(index: Int?) {
        onMainActor {
            if (!isAdManagerActive) return@onMainActor
            // Read before the state is overwritten below, because the new state would hide whether
            // the active ad was waiting on its load.
            var shouldPollBuffering = false
            if (activeIndex != -1) {
                shouldPollBuffering = adStates[activeIndex] == AdEvent.Type.State.PreparingForPlay
            }
            val idx = index ?: activeIndex
            if (idx >= 0 && idx < ads.size) {
                adStates[idx] = AdEvent.Type.State.ReadyForPlay
                dispatchEvent(AdEventImpl(adStates[idx], ads[idx]))
            }
            // The timer is resumed and Loaded is fired only for the active ad that advanceToNextAd
            // left waiting; preloads of later ads change only their state.
            if (activeIndex != -1 && activeIndex == idx && shouldPollBuffering) {
                progressTimer?.resume()
                positionTracker.skipTo(AdEvent.Type.Position.Loaded)?.let {
                    dispatchPositions(it)
                }
            }
        }
    }

    override fun onPause() {
        onMainActor {
            if (!isAdManagerActive) return@onMainActor
            if (activeIndex != -1) {
                // Elapsed time is computed on both sides of the timer pause. The new state then
                // goes to listeners and to tracking.
                adStates[activeIndex] = AdEvent.Type.State.DidPausePlaying
                progressTimer?.computeElapsed()
                progressTimer?.pause()
                progressTimer?.computeElapsed()
                dispatchCurrentState()
            }
        }
    }

    override fun onResume() {
        onMainActor {
            if (!isAdManagerActive) return@onMainActor
            if (activeIndex != -1) {
                adStates[activeIndex] = AdEvent.Type.State.DidResumePlaying
                progressTimer?.resume()
                dispatchCurrentState()
                progressTimer?.computeElapsed()
            }
        }
    }

    override fun onBuffering() {
        onMainActor {
            if (!isAdManagerActive) return@onMainActor
            if (activeIndex != -1) {
                // Listeners get WillStartBuffering before the timer is paused.
                adStates[activeIndex] = AdEvent.Type.State.WillStartBuffering
                progressTimer?.computeElapsed()
                dispatchEvent(AdEventImpl(adStates[activeIndex], ads[activeIndex]))
                progressTimer?.pause()
            }
        }
    }

    override fun onBufferingFinished() {
        onMainActor {
            if (!isAdManagerActive) return@onMainActor
            if (activeIndex != -1) {
                // The timer is resumed before the event and elapsed time is computed after it, so
                // the buffering wait is not counted.
                adStates[activeIndex] = AdEvent.Type.State.DidFinishBuffering
                progressTimer?.resume()
                dispatchEvent(AdEventImpl(adStates[activeIndex], ads[activeIndex]))
                progressTimer?.computeElapsed()
            }
        }
    }

    /**
     * With a 30 s ad, 15 s gives progress 0.5 and 29.8 s gives 1.0. Each position that the tracker
     * returns is dispatched once.
     */
    override fun onElapsed(seconds: Double) {
        if (activeIndex == -1) return
        val duration = getCurrentDuration()
        if (duration > 0.0) {
            // Values within 0.3 s of the end count as fully played.
            val progress = if (abs(seconds - duration) < 0.3) 1.0 else seconds / duration
            positionTracker.nextPositions(progress)?.let {
                dispatchPositions(it)
            }
        }
    }

    /**
     * Does nothing without an active ad. Otherwise it fires error tracking for that ad and
     * notifies the same three listener groups as dispatchEvent.
     */
    private fun handleError(playbackError: Error?, vastError: VASTErrorCode?) {
        if (activeIndex != -1) {
            val ad = ads[activeIndex]
            adTracker.fireError(this, ad, vastError, true)

            // The playback error is preferred. Failing that, the VAST code description is used,
            // and "Unknown error" when neither is given.
            val e = playbackError ?: Error(vastError?.errorDescription() ?: "Unknown error")
            baseListener?.get()?.onEventErrorReceived(this, ad, e)
            listener?.get()?.onEventErrorReceived(this, ad, e)
            moduleListeners.forEach { it.get()?.onEventErrorReceived(this, ad, e) }
        }
    }

    /**
     * The error code is always PLAYBACK_ERROR, and the message is cut to its first 200 characters.
     */
    private fun dispatchError(errorAdData: AdData2?, error: String) {
        val errorData = LinkedHashMap<String, Any>(AnalyticsEvent.buildParams(this, errorAdData, null))
        errorData["error"] =
            SDKError.SDKErrorCode.PLAYBACK_ERROR.rawValue.toString()
        errorData["errorMessage"] = error.take(200)
        val event = AnalyticsEvent(
            "ad-manager-error",
            "ADREN",
            AnalyticsCollector.Level.ERROR,
            errorData,
            analyticsLifecycle?.customData?.params
        )
        SdkContext.analyticsDispatcher?.dispatch(event)
    }

    /**
     * Module listeners are told of every volume change. Tracking fires only on a change of mute
     * state for an active ad.
     */
    private fun notifyVolumeChanged(volume: Float) {
        val ad = if (activeIndex == -1) null else ads[activeIndex]
        dispatchModuleEvent(
            ModuleEvent(
                AdEvent.Type.Other.VolumeChanged,
                this,
                ad,
                mapOf(
                    AdEvent.ExtraAdDataKeys.EVENT_VOLUME_KEY.rawValue to volume
                )
            )
        )
        ad?.let {
            // With isMuted false, volume 0 fires MUTE and sets isMuted to true; further zero
            // volumes fire nothing. The next volume above 0 fires UNMUTE.
            if (isMuted == true && volume > 0.0f) {
                isMuted = false
                getCurrentDuration()
                adTracker.fireEvent(this, it, Tracking.EventType.UNMUTE, Tracking.MetricType.LINEAR_AD_METRIC, true)
            } else if (isMuted == false && volume == 0.0f) {
                isMuted = true
                getCurrentDuration()
                adTracker.fireEvent(this, it, Tracking.EventType.MUTE, Tracking.MetricType.LINEAR_AD_METRIC, true)
            }
        }
    }

    /**
     * Out-of-range indexes, including -1, are ignored. Only DidStartPlaying marks the ad as
     * played.
     */
    private fun setState(state: AdEvent.Type.State) {
        if (activeIndex !in 0..(ads.size - 1)) return
        adStates[activeIndex] = state
        if (state == AdEvent.Type.State.DidStartPlaying) {
            adPlayed[activeIndex] = true
        }
        dispatchEvent(AdEventImpl(state, ads[activeIndex]))
    }

    /**
     * Requires a valid activeIndex; an index of -1 would throw on the list access. It sends both a
     * listener event and state tracking.
     */
    private fun dispatchCurrentState() {
        val adState = adStates[activeIndex]
        val ad = ads[activeIndex]
        getCurrentDuration()
        dispatchEvent(AdEventImpl(adState, ad))
        adTracker.fireState(this, ad, adState, true)
    }

    /**
     * An ad that had started becomes DidSkip; one that never started becomes NotUsed.
     */
    private fun skipCurrentAd(isSimulated: Boolean) {
        val player = adPlayer ?: return
        if (activeIndex != -1) {
            val newState = if (adPlayed[activeIndex]) AdEvent.Type.State.DidSkip else AdEvent.Type.State.NotUsed
            adStates[activeIndex] = newState
            dispatchCurrentState()

            val skippedAd = ads.getOrNull(activeIndex)

            val eaData = LinkedHashMap<String, Any>(AnalyticsEvent.buildParams(this, skippedAd, null))
            // The player time in seconds is sent in milliseconds. An ad counts as skippable when
            // it has a skip offset.
            adPlayer?.let { eaData["playhead"] = it.currentTime.secondsToMillis() }
            eaData["skippable"] = skippedAd?.skipOffset != null
            val event = AnalyticsEvent(
                "ad-manager-skip-ad",
                "ADREN",
                AnalyticsCollector.Level.INFO,
                eaData,
                analyticsLifecycle?.customData?.params
            )
            SdkContext.analyticsDispatcher?.dispatch(event)

            if (!allAdsCompleted) {
                // A simulated skip seeks the real player, whose callback then finishes the ad.
                // Otherwise the finish is queued directly without a seek.
                if (isSimulated) {
                    player.seekToTrackEnd()
                } else {
                    onSeekToTrackEnd(activeIndex)
                }
            }
        } else {
            // Without an active ad, only an empty list that has not yet completed is moved to
            // completion.
            if (ads.size == 0 && !allAdsCompleted) {
                advanceToNextAd()
            }
        }
    }

    /**
     * Listeners are notified in a fixed order: the base listener, then the manager listener, then
     * each module listener that is still alive.
     */
    private fun dispatchEvent(event: AdEvent) {
        baseListener?.get()?.onEventReceived(this, event)
        listener?.get()?.onEventReceived(this, event)
        moduleListeners.forEach { it.get()?.onEventReceived(this, event) }
    }

    /**
     * Only module listeners that are ModuleEventAdapter bridges with a module receive module
     * events.
     */
    private fun dispatchModuleEvent(event: ModuleEvent) {
        moduleListeners.forEach { listenerRef ->
            (listenerRef.get() as? ModuleAdBridge.ModuleEventAdapter)?.module?.onModuleEvent(event)
        }
    }

    /**
     * Assumes an active ad. Each position sends a listener event first and then position tracking.
     */
    private fun dispatchPositions(positions: List<AdEvent.Type.Position>) {
        for (position in positions) {
            dispatchEvent(AdEventImpl(position, ads[activeIndex]))
            adTracker.firePosition(this, ads[activeIndex], getCurrentDuration(), position, true)
        }
    }

    /**
     * Returns the player duration when stored, otherwise the ad's duration, otherwise 0. With a
     * stored null and an ad duration of 15.0, the result is 15.0.
     */
    private fun getCurrentDuration(): Double {
        if (activeIndex == -1) return 0.0
        return adDurations[activeIndex] ?: ads[activeIndex].duration ?: 0.0
    }

    /**
     * 0 when there is no player, for example before prepare() or after reset().
     */
    override val currentTime: Double get() = adPlayer?.currentTime ?: 0.0

    companion object
}
