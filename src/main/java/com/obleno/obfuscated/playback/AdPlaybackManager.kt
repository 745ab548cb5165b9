/*
 * Drives an ad's lifecycle for the ad player and reports each step as events and tracking calls.
 * addAd appends an ad, then moves it through Initialized, PreparingForPlay, ReadyForPlay and
 * DidStartPlaying in one call, finishing an unfinished earlier ad first. Per-ad state sits in
 * parallel lists indexed by currentIndex. Player callbacks and PlaybackTimer ticks then update
 * that ad's state, timer and reached positions. Each event goes first to the single listener set
 * by setListener, then to every listener added by addListener. Most player callbacks are launched
 * through AdCoroutines and do nothing unless active is true and an ad has been added.
 */
package com.obleno.obfuscated.playback

import android.os.SystemClock

import com.ad.core.adBaseManager.AdBaseManagerAdapter
import com.ad.core.adBaseManager.AdBaseManagerListener
import com.ad.core.adBaseManager.AdEvent
import com.ad.core.adBaseManager.AdFormat
import com.ad.core.adBaseManager.AdPlayer
import com.ad.core.adFetcher.model.Tracking
import com.ad.core.analytics.AnalyticsCustomData
import com.ad.core.streaming.AdStreamManager
import com.obleno.obfuscated.analytics2.AnalyticsLifecycle
import com.obleno.obfuscated.tracking.AdEventImpl
import com.obleno.obfuscated.tracking.AdTracker
import com.obleno.obfuscated.tracking.PlaybackTimer
import com.obleno.obfuscated.tracking.PositionTracker
import com.obleno.obfuscated.device2.AdCoroutines
import com.obleno.obfuscated.macros.millisToSeconds
import com.obleno.obfuscated.modules2.AdData2
import com.obleno.obfuscated.modules2.AdManager2
import com.obleno.obfuscated.modules2.ModuleAdBridge
import com.obleno.obfuscated.modules2.ModuleEvent
import com.obleno.obfuscated.vast2.MacroContext

import java.lang.ref.WeakReference
import java.util.HashSet

class AdPlaybackManager : AdManager2, AdPlayer.Listener, PlaybackTimer.Listener {

    /**
     * Every added ad in order, whatever its format; its index is the one used in states,
     * startedFlags, durations and skippableFlags.
     */
    private val addedAds: MutableList<AdData2> = mutableListOf()

    /**
     * Ads of [AdFormat.NORMAL] format, exposed through [ads].
     */
    private var adList = addedAds.toList()

    /**
     * Module listeners receiving the events of this manager.
     */
    private val listeners: HashSet<WeakReference<AdBaseManagerListener>> = hashSetOf()

    /**
     * The current index of the active [AdData2].
     */
    internal var currentIndex = -1

    /**
     * Details about the play of a specific [AdData2]. Match [addedAds] at the same index.
     */
    internal val states: MutableList<AdEvent.Type.State> = mutableListOf()
    /**
     * Parallel to addedAds: whether the ad reached DidStartPlaying, its duration in seconds if
     * known, and whether it is skippable. addAd appends to all four together, so they stay the
     * same length as addedAds.
     */
    internal val startedFlags: MutableList<Boolean> = mutableListOf()
    internal val durations: MutableList<Double?> = mutableListOf()
    internal val skippableFlags: MutableList<Boolean> = mutableListOf()

    /**
     * The core [AdPlayer] component.
     */
    override var adPlayer: AdPlayer? = null

    /**
     * Tracking manager.
     */
    internal var trackingManager = AdTracker()

    /**
     * The [PlaybackTimer] measuring the playback time.
     */
    internal var tracker: PlaybackTimer? = null

    /**
     * Calculates the positions reached during playback.
     */
    internal var positionTracker = PositionTracker()

    /**
     * Player callbacks act only while this is true.
     */
    internal var active = false

    /**
     * Null until the first addAd, which sets it from the player's volume; onVolumeChange uses it
     * to fire MUTE and UNMUTE only on a change.
     */
    private var muted: Boolean? = null

    internal var requestMacroContext: MacroContext? = null

    /**
     * Counts every addAd call and, unlike adList, includes ads of any format.
     */
    internal var adCount = 0

    /**
     * Ad id to HTML companion data, applied to a matching ad when it is added.
     */
    internal val adIdMap: MutableMap<String, String> = mutableMapOf()

    override var videoViewId: Int? = null

    private var adListenerRef: WeakReference<AdBaseManagerListener>? = null

    override var adapterRef: WeakReference<AdBaseManagerAdapter>? = null
        private set

    internal var analyticsData: AnalyticsLifecycle? = null

    /** The stream whose break this is: an ad added here (an interactive extended ad) plays in its place. */
    internal var streamManager: AdStreamManager? = null

    override val ads: List<AdData2>
        get() = adList

    override val analyticsLifecycle get() = analyticsData

    override var analyticsCustomData: AnalyticsCustomData?
        get() = analyticsData?.customData
        set(value) {
            // Rebuilds the lifecycle with the new custom data, reusing the existing id when one
            // exists, so setting custom data never changes the analytics id.
            analyticsData = analyticsData?.let { AnalyticsLifecycle(value, it.id) } ?: AnalyticsLifecycle(value)
        }

    override val currentTime get() = adPlayer?.currentTime ?: 0.0

    /**
     * Add a new [AdData2] and move it through the states up to [AdEvent.Type.State.DidStartPlaying].
     */
    fun addAd(ad: AdData2, duration: Double?, startTime: Long?, skippable: Boolean) {
        // An earlier ad that never reached Completed is completed before the new one starts, so it
        // still gets its DidFinishPlaying and Completed events.
        if (currentIndex != -1 && states[currentIndex] != AdEvent.Type.State.Completed) {
            this.completeCurrentAd()
        }

        ad.id?.let {
            // An ad whose id is in adIdMap takes the companion HTML stored for that id.
            adIdMap[it]?.let { htmlData -> ad.setHtmlCompanion(htmlData) }
        }

        // Called before the append, so ads reflects the new ad once the events below go out.
        updateAdList(ad)

        addedAds.add(ad)
        // currentIndex is only ever incremented here, so it always points at the last added ad.
        currentIndex++
        muted = this.adPlayer?.volume == 0f
        adCount++

        states.add(AdEvent.Type.State.Initialized)
        startedFlags.add(false)
        durations.add(duration)
        skippableFlags.add(skippable)

        // Each delay is the time since startTime on the uptime clock, in milliseconds. For
        // example, a startTime of 1000 read at uptime 1250 gives 250; a null startTime gives 0.
        val startDelay = startTime?.let { SystemClock.uptimeMillis() - it } ?: 0L
        dispatchEvent(AdEventImpl(states[currentIndex], addedAds[currentIndex], mapOf(AdEvent.ExtraAdDataKeys.EVENT_DELAY_KEY.rawValue to startDelay)))

        // Make sure we have a clean state
        tracker?.reset()
        // A fresh AdTracker per ad, together with the timer and position resets, keeps one ad's
        // tracking from affecting the next ad's.
        trackingManager = AdTracker()
        positionTracker.reset()

        states[currentIndex] = AdEvent.Type.State.PreparingForPlay
        val preparingForPlayDelay = startTime?.let { SystemClock.uptimeMillis() - it } ?: 0L
        dispatchEvent(AdEventImpl(states[currentIndex], addedAds[currentIndex], mapOf(AdEvent.ExtraAdDataKeys.EVENT_DELAY_KEY.rawValue to preparingForPlayDelay)))
        val readyForPlayDelay = startTime?.let { SystemClock.uptimeMillis() - it } ?: 0L
        states[currentIndex] = AdEvent.Type.State.ReadyForPlay
        dispatchEvent(AdEventImpl(states[currentIndex], addedAds[currentIndex], mapOf(AdEvent.ExtraAdDataKeys.EVENT_DELAY_KEY.rawValue to readyForPlayDelay)))

        // Dispatch the Loaded position if the position tracker reports it
        positionTracker.skipTo(AdEvent.Type.Position.Loaded)?.let {
            // Loaded is dispatched after ReadyForPlay and before DidStartPlaying, so listeners see
            // it between those two states.
            dispatchPositions(it)
        }

        states[currentIndex] = AdEvent.Type.State.DidStartPlaying
        startedFlags[currentIndex] = true

        // If the [duration] was not supplied get it from the AdPlayer (if it is capable of getting that info)
        if (durations[currentIndex] == null) {
            // An explicit duration wins; otherwise the player's value is used, which can still be
            // null, and currentDuration then falls back further.
            durations[currentIndex] = this.adPlayer?.duration
        }

        // Progress positions are computed against the duration settled just above, so the duration
        // lookup must come first.
        positionTracker.addProgressPositions(addedAds[currentIndex], currentDuration)
        val startPlayingDelay = startTime?.let { SystemClock.uptimeMillis() - it } ?: 0L
        // Starts the timer offset by the time already spent since startTime, converted to seconds.
        tracker?.startAt(startPlayingDelay.millisToSeconds())

        dispatchEvent(AdEventImpl(AdEvent.Type.State.DidStartPlaying, addedAds[currentIndex], mapOf(AdEvent.ExtraAdDataKeys.EVENT_DELAY_KEY.rawValue to startPlayingDelay)))

        tracker?.computeElapsed()
        // The impression fires only after DidStartPlaying has been dispatched.
        trackingManager.fireImpression(this, addedAds[currentIndex], skippableFlags[currentIndex])
    }

    override fun addAd(adData: AdData2) {
        // Listeners hear AdAdded before the stream is asked to play the media file.
        dispatchEvent(ModuleEvent(AdEvent.Type.Other.AdAdded, this, adData))
        // Launched, so an ad added while DidStartPlaying is dispatched lets the current ad finish starting.
        AdCoroutines.launch { streamManager?.playMediaFile(adData) }
    }

    fun addListener(listener: AdBaseManagerListener) {
        // WeakReference does not override equals, so adding the same listener twice keeps two
        // entries and it receives each event twice.
        listeners.add(WeakReference(listener))
    }

    override fun macroContext(): MacroContext? = requestMacroContext

    override fun setAdapter(adapter: AdBaseManagerAdapter) {
        adapterRef = WeakReference(adapter)
    }

    override fun setListener(listener: AdBaseManagerListener) {
        adListenerRef = WeakReference(listener)
    }

    /**
     * Handle mute/unmute events.
     */
    private fun onVolumeChange(volume: Float) {
        // Both values are read before dispatching, so the VolumeChanged event goes out even with
        // no ad, carrying a null ad.
        val skippable = currentIndex != -1 && skippableFlags[currentIndex]

        val ad = if (currentIndex == -1) null else addedAds[currentIndex]

        // Default action
        dispatchEvent(ModuleEvent(AdEvent.Type.Other.VolumeChanged, this, ad, mapOf(AdEvent.ExtraAdDataKeys.EVENT_VOLUME_KEY.rawValue to volume)))

        if (ad == null) {
            return
        }
        // Cancel if we have not heard about volume yet
        val isMuted = muted ?: return

        // MUTE and UNMUTE fire only when the volume crosses zero. Going from 0.5 to 0.3 fires
        // nothing; going from 0 to 0.3 fires UNMUTE once.
        if (isMuted && volume > 0f) {
            muted = false
            currentDuration
            trackingManager.fireEvent(
                this,
                ad,
                Tracking.EventType.UNMUTE,
                Tracking.MetricType.LINEAR_AD_METRIC,
                skippable
            )
        } else if (muted != true && volume == 0f) {
            muted = true
            currentDuration
            trackingManager.fireEvent(
                this,
                ad,
                Tracking.EventType.MUTE,
                Tracking.MetricType.LINEAR_AD_METRIC,
                skippable
            )
        }
    }

    /**
     * Dispatches the positions reached at [currentTime] seconds of playback.
     */
    override fun onElapsed(currentTime: Double) {
        // Ensure we are playing an [AdData2]
        if (currentIndex == -1) {
            return
        }

        // A duration of 0.0 means it is unknown, and no positions are reported then, because the
        // percentage needs a nonzero divisor.
        val adDuration = currentDuration

        if (adDuration > 0.0) {
            // Calculate playhead percentage
            val percentage =
                if (Math.abs(currentTime - adDuration) < 0.3) {
                    // Within 0.3 s of the end counts as complete, because playback can stop just
                    // short of the duration. With a 30 s ad, 29.8 s gives 1.0, while 15 s gives
                    // 0.5.
                    1.0
                } else {
                    currentTime / adDuration
                }

            // Send position events
            positionTracker.nextPositions(percentage)?.let {
                // nextPositions returns null when no new position has been reached, so nothing is
                // dispatched then.
                dispatchPositions(it)
            }
        }
    }

    /**
     * Dispatch position event.
     */
    fun dispatchPositions(positions: List<AdEvent.Type.Position>) {
        // Each position is both sent to listeners and fired to tracking for the current ad. The
        // caller must ensure an ad exists, since index -1 would throw here.
        positions.forEach { position ->
            dispatchEvent(AdEventImpl(position, addedAds[currentIndex]))

            trackingManager.firePosition(
                this,
                addedAds[currentIndex],
                currentDuration,
                position,
                skippableFlags[currentIndex]
            )
        }
    }

    private fun setState(newState: AdEvent.Type.State) {
        // Ignores the call when there is no valid current ad.
        if (currentIndex < 0 || currentIndex > addedAds.size - 1) {
            return
        }

        states[currentIndex] = newState

        // Keeps startedFlags in step with states so that completion and skip know whether playback
        // began.
        if (newState == AdEvent.Type.State.DidStartPlaying) {
            startedFlags[currentIndex] = true
        }

        dispatchEvent(AdEventImpl(states[currentIndex], addedAds[currentIndex]))
    }

    /**
     * Call at the end of a particular [AdData2] to close the session.
     */
    fun completeCurrentAd() {
        if (currentIndex == -1) {
            return
        }

        // The timer's elapsed time is computed and flushed before the final states are dispatched,
        // so time-based tracking is settled first.
        tracker?.computeElapsed()
        tracker?.flush()
        tracker?.computeElapsed()

        val hasStartedPlaying = startedFlags[currentIndex]

        // An ad that never started is completed without a DidFinishPlaying event.
        if (hasStartedPlaying) {
            setState(AdEvent.Type.State.DidFinishPlaying)
        }

        setState(AdEvent.Type.State.Completed)
    }

    /**
     * Sends the state already stored for the current ad to listeners and to tracking. There is no
     * guard, so it needs currentIndex to be valid.
     */
    fun dispatchCurrentState() {
        val state = states[currentIndex]
        skippableFlags[currentIndex]
        val ad = addedAds[currentIndex]
        currentDuration

        dispatchEvent(AdEventImpl(state, ad))

        trackingManager.fireState(this, ad, state, skippableFlags[currentIndex])
    }

    fun dispatchEvent(event: AdEvent) {
        // The listener set by setListener is always notified before the module listeners. Cleared
        // weak references are skipped.
        adListenerRef?.get()?.onEventReceived(this, event)
        listeners.forEach {
            it.get()?.onEventReceived(this, event)
        }
    }

    /**
     * Only NORMAL ads go into the list behind ads. A new list replaces the old one, so a list
     * handed out earlier never changes.
     */
    fun updateAdList(ad: AdData2) {
        if (ad.adFormat == AdFormat.NORMAL) {
            adList = ads.toMutableList().apply {
                add(ad)
            }.toList()
        }
    }

    fun dispatchToModules(event: ModuleEvent) {
        // Every live listener must be a ModuleAdBridge.ModuleEventAdapter; any other type makes
        // the cast throw.
        listeners.forEach { listener ->
            listener.get()?.let { module ->
                (module as ModuleAdBridge.ModuleEventAdapter).module.onModuleEvent(event)
            }
        }
    }

    val currentDuration: Double
        get() {
            if (currentIndex == -1) {
                return 0.0
            }

            // The fallback order is the stored or player duration, then the ad's own duration,
            // then 0.0.
            return durations[currentIndex] ?: addedAds[currentIndex].duration ?: 0.0
        }

    override fun skipAd() {
        // Nothing to skip without an active ad
        if (currentIndex == -1) {
            return
        }

        // A skip after playback began is reported as DidSkip; a skip before it began is reported
        // as NotUsed.
        if (startedFlags[currentIndex]) {
            states[currentIndex] = AdEvent.Type.State.DidSkip
        } else {
            states[currentIndex] = AdEvent.Type.State.NotUsed
        }

        tracker?.computeElapsed()
        tracker?.flush()
        tracker?.computeElapsed()

        dispatchCurrentState()
    }

    // region AdPlayer.Listener ==================================================================================

    override fun onBuffering() {
        // The work is launched rather than run in place, and active and currentIndex are checked
        // inside the launched block, at the moment it runs.
        AdCoroutines.launch {
            if (active && currentIndex != -1) {
                states[currentIndex] = AdEvent.Type.State.WillStartBuffering

                // Elapsed time is computed before the pause, so the time played up to the
                // buffering is counted.
                tracker?.computeElapsed()

                dispatchEvent(AdEventImpl(states[currentIndex], addedAds[currentIndex]))

                tracker?.pause()
            }
        }
    }

    override fun onBufferingFinished() {
        AdCoroutines.launch {
            if (active && currentIndex != -1) {
                states[currentIndex] = AdEvent.Type.State.DidFinishBuffering

                // The timer resumes before the event goes out, and elapsed time is computed after
                // it.
                tracker?.resume()

                dispatchEvent(AdEventImpl(states[currentIndex], addedAds[currentIndex]))

                tracker?.computeElapsed()
            }
        }
    }

    override fun onPause() {
        AdCoroutines.launch {
            if (active && currentIndex != -1) {
                states[currentIndex] = AdEvent.Type.State.DidPausePlaying

                // Elapsed time is computed before and after the pause, so the time up to the pause
                // is captured and the paused timer is settled.
                tracker?.computeElapsed()
                tracker?.pause()
                tracker?.computeElapsed()

                dispatchCurrentState()
            }
        }
    }

    override fun onPlay() { /* PASS */ }

    override fun onError(error: String) {
        AdCoroutines.launch {
            // Errors received while inactive or before any ad are dropped. Otherwise tracking
            // fires the error first, then the set listener and the added listeners receive it.
            if (!active) {
                return@launch
            }

            val errorThrowable = Error(error)

            if (currentIndex == -1) {
                return@launch
            } else {
                val currentAd = addedAds[currentIndex]

                trackingManager.fireError(this@AdPlaybackManager, currentAd, null, skippableFlags[currentIndex])
                adListenerRef?.get()
                    ?.onEventErrorReceived(this@AdPlaybackManager, currentAd, errorThrowable)

                listeners.forEach {
                    it.get()
                        ?.onEventErrorReceived(this@AdPlaybackManager, currentAd, errorThrowable)
                }
            }
        }
    }

    override fun onSeekToTrackEnd(currentTrackIndex: Int) {}

    override fun onTrackChanged(index: Int) {
        super.onTrackChanged(index)
    }

    /**
     * Loading pauses the timer without changing the ad's state or dispatching anything;
     * onLoadingFinished resumes it the same way.
     */
    override fun onLoading(index: Int?) {
        AdCoroutines.launch {
            if (active && currentIndex != -1) {
                tracker?.pause()
            }
        }
    }

    override fun onLoadingFinished(index: Int?) {
        AdCoroutines.launch {
            if (active && currentIndex != -1) {
                tracker?.resume()
            }
        }
    }

    override fun onResume() {
        AdCoroutines.launch {
            if (active && currentIndex != -1) {
                // State and timer are updated before dispatchCurrentState, so listeners and
                // tracking see DidResumePlaying.
                states[currentIndex] = AdEvent.Type.State.DidResumePlaying
                tracker?.resume()
                dispatchCurrentState()
                tracker?.computeElapsed()
            }
        }
    }

    override fun onEnded() {
        AdCoroutines.launch {
            // Completes the current ad when playback ends; completeCurrentAd itself ignores the
            // call if no ad exists.
            if (active) {
                this@AdPlaybackManager.completeCurrentAd()
            }
        }
    }

    override fun onMetadata(metadataList: List<AdPlayer.MetadataItem>) {
        super.onMetadata(metadataList)
    }

    override fun onVideoSizeChanged(player: AdPlayer, width: Int, height: Int) {
        super.onVideoSizeChanged(player, width, height)
    }

    override fun onVolumeChanged(volume: Float) {
        AdCoroutines.launch {
            super.onVolumeChanged(volume)
            // Runs after the default handling in the launched block, so volume tracking happens on
            // that same path.
            onVolumeChange(volume)
        }
    }

    companion object
}
