/*
 * Bridges an ad player to Open Measurement tracking. It builds audio and video session creators,
 * opens one tracker per ad, and turns player callbacks into OMSDK events. setupOmsdkFactories must
 * run first; until it does, audio and video setup leaves the tracker null and every event is
 * dropped. Each event is launched on the tracker's own coroutine scope, so calls return at once.
 * Listeners are held weakly and are told when initialize runs; cleanup drops them, the creators
 * and the current tracker.
 */
package com.obleno.obfuscated.omsdk

import android.content.Context
import com.ad.core.adFetcher.model.Ad
import com.ad.core.adFetcher.model.Verification
import com.ad.core.analytics.AnalyticsCollector
import com.ad.core.analytics.AnalyticsEvent
import com.ad.core.utils.SDKError
import com.obleno.obfuscated.context.SdkContext
import com.iab.omid.library.obleno.adsession.CreativeType
import com.obleno.obfuscated.logging.Logger
import com.obleno.obfuscated.omsdk2.ErrorEventSender
import com.obleno.obfuscated.omsdk2.FirstQuartileSender
import com.obleno.obfuscated.omsdk2.ImpressionSender
import com.obleno.obfuscated.omsdk2.LoadedSender
import com.obleno.obfuscated.omsdk2.MidpointSender
import com.obleno.obfuscated.omsdk2.OmsdkAdEventsFactory
import com.obleno.obfuscated.omsdk2.OmsdkAdSessionFactory
import com.obleno.obfuscated.omsdk2.OmsdkJsLoader
import com.obleno.obfuscated.omsdk2.OmsdkMediaEventsFactory
import com.obleno.obfuscated.omsdk2.OmsdkSessionCreator
import com.obleno.obfuscated.omsdk2.OmsdkShutdownJob
import com.obleno.obfuscated.omsdk2.OmsdkStartMediaJob
import com.obleno.obfuscated.omsdk2.OmsdkThirdQuartileJob
import com.obleno.obfuscated.omsdk2.OmsdkTracker
import com.obleno.obfuscated.omsdk2.OmsdkTrackerData
import com.obleno.obfuscated.omsdk2.OmsdkVerificationParser
import com.obleno.obfuscated.omsdk2.PauseSender
import com.obleno.obfuscated.omsdk2.ResumeSender
import com.obleno.obfuscated.omsdk2.SkipSender
import com.obleno.obfuscated.omsdk2.VolumeSender
import com.obleno.obfuscated.omsdk2.onComplete
import com.obleno.obfuscated.macros.stackTraceString
import com.obleno.omsdk.plugin.internal.OmsdkModelInterface
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.launch

class OmsdkModelImpl(val context: Context?) : OmsdkModelInterface {
    /**
     * Built by setupOmsdkFactories from the context and cleared by cleanup. While a creator is
     * null, setup for that ad type yields no tracker.
     */
    private var videoFactory : OmsdkSessionCreator? = null
    private var audioFactory : OmsdkSessionCreator? = null
    /**
     * Tracker for the ad being played. Every event method does nothing while it is null.
     */
    private var tracker : OmsdkTracker? = null

    private val logTag = "OmsdkModel"
    /**
     * Gates initialize and cleanup so that each takes effect only once per cycle: initialize turns
     * it on, cleanup turns it off.
     */
    private var initialized = false
    /**
     * Weak references let listeners be collected without being removed. The copy-on-write list
     * lets the loops remove entries while they iterate over a snapshot.
     */
    private val listeners = CopyOnWriteArrayList<WeakReference<OmsdkModelInterface.Listener>>()

    // OmsdkModelInterface implementation

    override fun setupAndStartOmsdkTracking(
        allVastVerifications: List<Verification>,
        adType: Ad.AdType?,
        adId: String?,
        skipOffset: Double?,
        adDuration: Double,
        mediaVolume: Float,
        addValidationVerificationScript: Boolean,
        videoViewId: Int?
    ) {
        Logger.info(logTag, "setupOmsdkTracking(): Setting up Omsdk audio tracking on current thread")
        try {
            // Picks the creator that matches the ad type. If that creator is missing, the tracker
            // becomes null.
            tracker = if (adType == Ad.AdType.AUDIO) {
                val audioSf = audioFactory
                if (audioSf == null) null
                else {
                    val serializableVerifications = OmsdkVerificationParser.parseVerifications(allVastVerifications)
                    // A null skip offset becomes Float.MAX_VALUE. Only the video path passes
                    // videoViewId.
                    val trackerData = OmsdkTrackerData(adId, skipOffset?.toFloat() ?: Float.MAX_VALUE)
                    audioSf.createSession(serializableVerifications, trackerData, addValidationVerificationScript)
                }
            } else if (adType == Ad.AdType.VIDEO) {
                val videoSf = videoFactory
                if (videoSf == null) null
                else {
                    val serializableVerifications = OmsdkVerificationParser.parseVerifications(allVastVerifications)
                    val trackerData = OmsdkTrackerData(adId, skipOffset?.toFloat() ?: Float.MAX_VALUE, videoViewId)
                    videoSf.createSession(serializableVerifications, trackerData, addValidationVerificationScript)
                }
            } else {
                // Other ad types keep the current tracker
                tracker
            }

            tracker?.isReady()
            // Loaded, impression and start-media run as three separate launches on the tracker's
            // scope. The order in which they run depends on that scope's dispatcher.
            tracker?.let { tr ->
                tr.scope.launch {
                    LoadedSender(tr, adDuration, true).send()
                }
            }
            tracker?.let { tr ->
                tr.scope.launch {
                    ImpressionSender(tr).send()
                }
            }
            tracker?.let { tr ->
                tr.scope.launch {
                    OmsdkStartMediaJob(tr, adDuration, mediaVolume).run()
                }
            }
        }catch (e: Exception){
            // An exception while building the session or launching is reported to analytics
            // instead of propagating. In that case the tracker keeps the value it had before this
            // call.
            reportError(e.stackTraceString())
        }
    }

    /**
     * Does nothing without a context. Both creators share one session factory and script loader
     * and differ only in creative type.
     */
    override fun setupOmsdkFactories() {
        context?.let { nc ->
            val javascriptLoader = OmsdkJsLoader(nc)
            // The partner comes from SdkInfo and carries the SDK version.
            val adSessionFactory = OmsdkAdSessionFactory(SdkInfo.partner, javascriptLoader, nc)
            audioFactory = OmsdkSessionCreator(adSessionFactory, OmsdkAdEventsFactory, OmsdkMediaEventsFactory, CreativeType.AUDIO)
            videoFactory = OmsdkSessionCreator(adSessionFactory, OmsdkAdEventsFactory, OmsdkMediaEventsFactory, CreativeType.VIDEO)
        }
    }

    override fun finishOmsdkTracking(){
        // Cleanup everything related to tracking when the omsdk tracking needs to be stopped
        tracker?.let { tr ->
            tr.scope.launch { OmsdkShutdownJob(tr).run() }
        }
        // Cleared at once, so events that arrive after this are dropped even while the shutdown
        // job is still running.
        tracker = null
    }

    override fun addListener(listener: OmsdkModelInterface.Listener) {
        // Dead references are pruned first, so the duplicate check sees only live listeners.
        pruneListeners()
        listeners.forEach {
            if (it.get() == listener) return // Don't add duplicate listener
        }
        listeners.add(WeakReference(listener))
    }

    override fun cleanup() {
        // Takes effect only after initialize(). A tracker still running is shut down.
        if (!initialized) {
            // Do not cleanup unless we are initialized
            return
        }
        initialized = false

        // Listeners registered before cleanup are not notified by a later initialize.
        listeners.clear()

        audioFactory = null
        videoFactory = null
        // The creators are already null here, so any setup after cleanup yields no tracker until
        // setupOmsdkFactories runs again.
        finishOmsdkTracking()
    }

    override fun initialize() {
        // Repeated calls are ignored, so listeners hear onInitializationFinish once per initialize
        // that follows a cleanup.
        if (initialized) {
            return
        }
        initialized = true
        // Every registered listener is told that initialization has finished.
        listeners.forEach { it.get()?.onInitializationFinish() }
    }

    override fun removeListener(listener: OmsdkModelInterface.Listener) {
        pruneListeners()
        listeners.forEach {
            // Matches by equality on the referent. Removing during forEach is allowed because the
            // iteration walks a snapshot.
            if (it.get() == listener) {
                listeners.remove(it)
            }
        }
    }

    override fun onComplete(){
        // Runs the tracker's onComplete extension inside its scope.
        tracker?.let { tr ->
            tr.scope.launch { tr.onComplete() }
        }
    }

    override fun onError(msg: String) {
        tracker?.let { tr ->
            tr.scope.launch { ErrorEventSender(tr, msg).send() }
        }
    }

    override fun onFirstQuartile() {
        tracker?.let { tr ->
            tr.scope.launch { FirstQuartileSender(tr).send() }
        }
    }

    override fun onMidpoint() {
        tracker?.let { tr ->
            tr.scope.launch { MidpointSender(tr).send() }
        }
    }

    override fun onPause() {
        tracker?.let { tr ->
            tr.scope.launch { PauseSender(tr).send() }
        }
    }

    override fun onPlayerVolumeChange(volume: Float) {
        tracker?.let { tr ->
            tr.scope.launch { VolumeSender(tr, volume).send() }
        }
    }

    override fun onResume() {
        tracker?.let { tr ->
            tr.scope.launch { ResumeSender(tr).send() }
        }
    }

    override fun onSkip() {
        tracker?.let { tr ->
            tr.scope.launch { SkipSender(tr).send() }
        }
    }

    override fun onThirdQuartile() {
        // The third quartile is run as a job, not a sender, but it is launched the same way as the
        // other events.
        tracker?.let { tr ->
            tr.scope.launch { OmsdkThirdQuartileJob(tr).run() }
        }
    }

    /**
     * Removes entries whose listener has been garbage collected.
     */
    private fun pruneListeners() {
        listeners.forEach {
            if (it.get() == null) {
                listeners.remove(it)
            }
        }
    }

    // util
    private fun reportError(error: String) {
        val analyticsEventData = mutableMapOf<String, String>()
        // The error code is sent as the string form of its raw value.
        analyticsEventData["error"] = SDKError.SDKErrorCode.UNABLE_TO_CREATE_OMSDK_TRACKER.rawValue.toString()
        // For example, a 500-character stack trace is cut to its first 200 characters.
        analyticsEventData["errorMessage"] = error.take(200)

        val event = AnalyticsEvent("omsdk-prepare-error", "OMSDK", AnalyticsCollector.Level.ERROR, analyticsEventData)
        // Dispatched only when the analytics dispatcher is set.
        SdkContext.analyticsDispatcher?.dispatch(event)
    }


}
