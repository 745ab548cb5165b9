/*
 * Links one interaction detector and its id-keyed actions to an ad, turning detector and action
 * callbacks into analytics events, tracking pings, notifications and ad changes. A detection looks
 * up the action by id and records it as pending. It then either performs the action now or, when
 * the app is in the background on Android Q or later, queues actions other than media and skip
 * actions in InteractivityManager. Skip and extend events from actions call into the ad manager
 * and are then passed to the weakly held listener. Speech detectors with variable listening leave
 * skipping to a check posted one second after each detection, and that skip happens at most once
 * per controller.
 */
package com.obleno.obfuscated.interactivity

import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.ad.core.adBaseManager.AdEvent
import com.ad.core.analytics.AnalyticsCollector
import com.ad.core.analytics.AnalyticsEvent
import com.ad.core.utils.SDKError
import com.obleno.interactivead.InteractivityEvent
import com.obleno.interactivead.internal.action.Action
import com.obleno.interactivead.internal.detection.Detector
import com.obleno.interactivead.internal.model.PlayMediaFileParams
import com.obleno.interactivead.internal.model.SpeechParams
import com.obleno.obfuscated.action.PlayMediaFileAction
import com.obleno.obfuscated.action.SkipAction
import com.obleno.obfuscated.context.SdkContext
import com.obleno.obfuscated.detection.BaseDetector
import com.obleno.obfuscated.device2.NotificationHelper
import com.obleno.obfuscated.logging.Logger
import com.obleno.obfuscated.manager2.InteractivityManager
import com.obleno.obfuscated.macros.appendQueryParams
import com.obleno.obfuscated.interactive2.InteractiveAdEvent
import com.obleno.obfuscated.interactive2.PlayMediaFileAd
import com.obleno.obfuscated.modules2.AdData2
import com.obleno.obfuscated.modules2.AdManager2
import com.obleno.obfuscated.speech.SpeechDetector
import com.obleno.obfuscated.vast2.ClickTrackingSender
import java.lang.ref.WeakReference

/**
 * The detector and every action get a weak reference back to this controller during construction,
 * so they report to it without keeping it alive.
 */
internal class InteractiveDetectorController(
    internal val adBaseManager: AdManager2,
    internal val adData: AdData2,
    internal val detector: Detector,
    internal val actions: Map<Int, Action>
) : Detector.Listener, Action.Listener {
    
    companion object {
        /**
         * Shared by all instances and incremented once per construction; each new controller reads
         * it before the increment to number its notifications.
         */
        internal var instanceCount = 0
        internal fun runSkipCheck(instance: InteractiveDetectorController) {
            instance.skipAdIfListening()
        }
    }
    
    /**
     * Weak, so the controller never keeps its listener alive; once the reference is cleared,
     * events meant for the listener are dropped without error.
     */
    internal var listenerRef: WeakReference<InteractiveDetectorListener>? = null
        private set
    
    /**
     * This initializer runs before the init block increments instanceCount, so the first
     * controller gets "0" and 0, the second "1" and 10000, and the third "2" and 20000.
     */
    internal val notificationPresenter = NotificationHelper("${instanceCount}", 10000 * instanceCount + 0)
    
    interface InteractiveDetectorListener {
        fun onInteractivityEvent(interactive: InteractiveDetectorController, interactivityEvent: InteractivityEvent)
    }
    
    
    /**
     * Set once by skipAdIfListening and never cleared, so the delayed variable-listening skip
     * fires at most once per controller, even after several detections.
     */
    private var skipRequested = false
    /** Actions that a detection started or queued and that have not reported their end yet. */
    internal val pendingActions = mutableSetOf<Action>()
    init {
        (detector as BaseDetector).listener = WeakReference(this)
        for (action in actions.values) {
            action.setListener(WeakReference(this@InteractiveDetectorController))
        }
        instanceCount++
    }
    
    internal fun setListenerRef(listenerRef: WeakReference<InteractiveDetectorListener>?) {
        this.listenerRef = listenerRef
    }
    /**
     * Finishes before releasing; when the detector is not a BaseDetector, both calls are skipped.
     */
    internal fun cleanupDetector() {
        val baseDetector = detector as? BaseDetector
        baseDetector?.finish()
        baseDetector?.release()
    }
    public override fun reportDetectorStarted(detector: Detector) {
        val extra = mutableMapOf<String, Any>()
        extra.putAll(AnalyticsEvent.buildParams(adBaseManager, adData, null))
        // The id is read from the controller's own detector, not from the callback argument; the
        // four lifecycle reports differ only in event name, and only start and stop are also
        // logged.
        extra["detector"] = getDetectorId(this.detector)
        AnalyticsEvent("interactive-manager-detector-started", "IADS",
                AnalyticsCollector.Level.INFO, extra, adBaseManager.analyticsLifecycle?.customData?.params).let { event -> SdkContext.analyticsDispatcher?.dispatch(event) }
        Logger.debug("Interactive", "${this.detector} - didStart")
    }
    
    public override fun reportDetectorPaused(detector: Detector) {
        val extra = mutableMapOf<String, Any>()
        extra.putAll(AnalyticsEvent.buildParams(adBaseManager, adData, null))
        extra["detector"] = getDetectorId(this.detector)
        AnalyticsEvent("interactive-manager-detector-paused", "IADS",
                AnalyticsCollector.Level.INFO, extra, adBaseManager.analyticsLifecycle?.customData?.params).let { event -> SdkContext.analyticsDispatcher?.dispatch(event) }
    }
    
    public override fun reportDetectorStopped(detector: Detector) {
        val extra = mutableMapOf<String, Any>()
        extra.putAll(AnalyticsEvent.buildParams(adBaseManager, adData, null))
        extra["detector"] = getDetectorId(this.detector)
        AnalyticsEvent("interactive-manager-detector-stopped", "IADS",
                AnalyticsCollector.Level.INFO, extra, adBaseManager.analyticsLifecycle?.customData?.params).let { event -> SdkContext.analyticsDispatcher?.dispatch(event) }
        Logger.debug("Interactive", "${this.detector} - didStop")
    }
    
    public override fun reportDetectorResumed(detector: Detector) {
        val extra = mutableMapOf<String, Any>()
        extra.putAll(AnalyticsEvent.buildParams(adBaseManager, adData, null))
        extra["detector"] = getDetectorId(this.detector)
        AnalyticsEvent("interactive-manager-detector-resumed", "IADS",
                AnalyticsCollector.Level.INFO, extra, adBaseManager.analyticsLifecycle?.customData?.params).let { event -> SdkContext.analyticsDispatcher?.dispatch(event) }
    }
    
    public override fun onDetection(detector: Detector, actionId: Int) {
        // Read before any action runs, because it decides whether a SkipAction may act now or must
        // leave skipping to the delayed check.
        val isVariableListening = this.isVariableListening()
        val action = actions[actionId]
        // An unknown id yields null, so nothing is recorded or performed, but the delayed check
        // and the analytics below still run. Actions leave this set in reportActionFinished.
        action?.let { pendingActions.add(it) }
        // In the background on Android Q or later, media playback still runs and a SkipAction runs
        // unless variable listening is on. Any other known action is added to
        // InteractivityManager.actions instead of being performed.
        if (!SdkContext.isAppInForeground() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            when(action) {
                is PlayMediaFileAction -> {
                    action?.perform()
                }
                is SkipAction -> {
                    if (!isVariableListening) {
                        action?.perform()
                    }
                }
                else -> {
                    if (action != null) {
                        InteractivityManager.actions.add(actions[actionId])
                    }
                }
            }
        } else {
            // In the foreground, or below Android Q, every action runs at once except a SkipAction
            // while variable listening is on.
            when(action) {
                is SkipAction -> {
                    if (!isVariableListening) {
                        action?.perform()
                    }
                }
                else -> {
                    action?.perform()
                }
            }
        }
        // Check again after a second whether variable listening should skip the ad
        Handler(Looper.getMainLooper()).postDelayed({runSkipCheck(this@InteractiveDetectorController)}, 1000)
        
        val extra = mutableMapOf<String, Any>()
        extra.putAll(AnalyticsEvent.buildParams(adBaseManager, adData, null))
        extra["detector"] = getDetectorId(this.detector)
        // The action key is added only when the id maps to an action that has an id.
        getActionId(actions[actionId])?.let {extra["action"] = it}
        AnalyticsEvent("interactive-manager-detector-detected", "IADS",
                AnalyticsCollector.Level.INFO, extra, adBaseManager.analyticsLifecycle?.customData?.params).let { event -> SdkContext.analyticsDispatcher?.dispatch(event) }
        Logger.debug("Interactive", "${this.detector} - didDetect")
    }
    
    /**
     * Always reports DETECTION_FAILED_ERROR, whatever the error is; the message, when present, is
     * cut to its first 200 characters, so a 350-character message keeps characters 0 to 199.
     */
    fun reportDetectorError(error: Error) {
        val extra = mutableMapOf<String, Any>()
        extra.putAll(AnalyticsEvent.buildParams(adBaseManager, adData, null))
        extra["detector"] = getDetectorId(this.detector)
        extra["error"] = SDKError.SDKErrorCode.DETECTION_FAILED_ERROR.rawValue.toString()
        error.localizedMessage?.take(200)?.let {extra["errorMessage"] = it}
        AnalyticsEvent("interactive-manager-detector-error", "IADS",
                AnalyticsCollector.Level.ERROR, extra, adBaseManager.analyticsLifecycle?.customData?.params).let { event -> SdkContext.analyticsDispatcher?.dispatch(event) }
    }
    
    public override fun reportActionFinished(action: Action) {
        // Removing an action that is not in the set does nothing, so a duplicate finish report
        // only adds a second analytics event.
        pendingActions.remove(action)
        val extra = mutableMapOf<String, Any>()
        extra.putAll(AnalyticsEvent.buildParams(adBaseManager, adData, null))
        getActionId(action)?.let {extra["action"] = it}
        AnalyticsEvent("interactive-manager-detector-action-finished", "IADS",
                AnalyticsCollector.Level.INFO, extra, adBaseManager.analyticsLifecycle?.customData?.params).let { event -> SdkContext.analyticsDispatcher?.dispatch(event) }
    }
    
    public override fun onDetectorTrackingEvent(detector: Detector, trackingKey: InteractiveAdEvent, extra: Map<String, String>?) {
        // The event label selects both the notification and the tracking URL list; when either is
        // missing, that step is skipped. The same extra map becomes the query string of every URL
        // fired.
        detector.methodTypeData.notifications?.get(trackingKey.label)?.let {
            notificationPresenter.showNotificationWithImage(it.title, it.text, it.bigIconURL, true, null)
        }
        detector.methodTypeData.trackingEvents[trackingKey.label]?.let { fireTrackingUrls(it, buildQueryString(extra)) }
        val newExtra = mutableMapOf<String, Any>()
        newExtra.putAll(AnalyticsEvent.buildParams(adBaseManager, adData, null))
        newExtra["detector"] = getDetectorId(this.detector)
        newExtra["event"] = trackingKey.label
        AnalyticsEvent("interactive-manager-detector-event-fire", "IADS",
                AnalyticsCollector.Level.INFO, newExtra, adBaseManager.analyticsLifecycle?.customData?.params).let { event -> SdkContext.analyticsDispatcher?.dispatch(event) }
    }
    public override fun onActionTrackingEvent(action: Action, interactiveTrackingKey: InteractiveAdEvent, extra: Map<String, String>?) {
        // Works like onDetectorTrackingEvent but reads notifications and tracking URLs from the
        // action's data, where the tracking map itself may be null, and it reports the action id
        // instead of the detector id.
        action.getActionData().notifications?.get(interactiveTrackingKey.label)?.let {
            notificationPresenter.showNotificationWithImage(it.title, it.text, it.bigIconURL, true, null)
        }
        action.getActionData().trackingEvents?.get(interactiveTrackingKey.label)?.let { fireTrackingUrls(it, buildQueryString(extra)) }
        val newExtra = mutableMapOf<String, Any>()
        newExtra.putAll(AnalyticsEvent.buildParams(adBaseManager, adData, null))
        getActionId(action)?.let {newExtra["action"] = it}
        newExtra["event"] = interactiveTrackingKey.label
        AnalyticsEvent("interactive-manager-detector-action-event-fire", "IADS",
                AnalyticsCollector.Level.INFO, newExtra, adBaseManager.analyticsLifecycle?.customData?.params).let { event -> SdkContext.analyticsDispatcher?.dispatch(event) }
    }
    
    fun logMessage(message: String?) {} // Ignoring this
    public override fun shouldOverrideCoupon(couponUri: Uri): Boolean {
        // The controller's own listener only gates the call; the answer comes from the listener
        // InteractivityManager holds for this ad manager, after stale entries are removed, and it
        // is false when no such listener is found.
        val listener = listenerRef?.get()
        if (listener != null) {
            InteractivityManager.removeStaleListeners()
            return InteractivityManager.listeners[adBaseManager]?.get()?.shouldOverrideCouponPresenting(adBaseManager, couponUri) ?: false
        }
        return false
    }
    internal fun getDetectorId(detector: Detector): String {
        return detector.methodTypeData.id.value
    }
    private fun getActionId(action: Action?): String? {
        return action?.getActionData()?.id?.value
    }
    public override fun onInteractivityEvent(action: Action, interactivityEvent: InteractivityEvent) {
        // Only skip, will-be-skipped and extend events reach the listener; every other event is
        // dropped here.
        val listener = when (interactivityEvent) {
            InteractivityEvent.AD_WILL_BE_SKIPPED -> {
                listenerRef?.get()
            }
            InteractivityEvent.SKIP_AD -> {
                // Captured before skipAd() so the listener notified is the one set before the
                // skip, even if listenerRef changes during it.
                val savedListenerRef = listenerRef
                adBaseManager.skipAd()
                savedListenerRef?.get()
            }
            InteractivityEvent.EXTEND_AD -> {
                val params = action.getActionData().params
                // With any other params type, the ad is not extended and the listener is not told.
                if (params is PlayMediaFileParams) {
                    val newAd = PlayMediaFileAd(params)
                    adBaseManager.addAd(newAd)
                    listenerRef?.get()
                } else {
                    null
                }
            }
            else -> {
                null
            }
        }
        
        listener?.onInteractivityEvent(this, interactivityEvent)
    }
    
    /**
     * Initialized creates the notification channel before the detector sees the state, and
     * Completed deletes it afterwards; the other listed states are only forwarded, and any state
     * not listed is ignored.
     */
    internal fun onAdStateChanged(newState: AdEvent.Type.State) {
        if (newState == AdEvent.Type.State.Initialized) {
            notificationPresenter.createChannel(false)
            (detector as? BaseDetector)?.onStateChanged(newState)
        } else if (newState == AdEvent.Type.State.Completed) {
            (detector as? BaseDetector)?.onStateChanged(newState)
            notificationPresenter.deleteChannel()
        } else if (newState == AdEvent.Type.State.Unknown ||
                newState == AdEvent.Type.State.PreparingForPlay ||
                newState == AdEvent.Type.State.ReadyForPlay ||
                newState == AdEvent.Type.State.WillStartBuffering ||
                newState == AdEvent.Type.State.DidFinishBuffering ||
                newState == AdEvent.Type.State.DidStartPlaying ||
                newState == AdEvent.Type.State.DidResumePlaying ||
                newState == AdEvent.Type.State.DidPausePlaying ||
                newState == AdEvent.Type.State.DidFinishPlaying ||
                newState == AdEvent.Type.State.AdUpdated ||
                newState == AdEvent.Type.State.DidSkip ||
                newState == AdEvent.Type.State.NotUsed
        ) {
            (detector as? BaseDetector)?.onStateChanged(newState)
        }
    }
    
    private fun isVariableListening(): Boolean {
        val speechParams = detector.methodTypeData.params as? SpeechParams
        // True only for a SpeechDetector whose params are SpeechParams with variableListening set;
        // any other params type counts as false.
        return detector is SpeechDetector && speechParams?.variableListening == true
    }
    
    internal fun skipAdIfListening() {
        // Reached from the delayed check posted by onDetection; the flag is set before skipAd()
        // runs, so any call made in the meantime returns at once.
        if (this.isVariableListening() && !this.skipRequested) {
            this.skipRequested = true
            InteractivityEvent.SKIP_AD.let { event ->
                val listener = listenerRef
                adBaseManager.skipAd()
                listener?.let {
                    listener.get()?.onInteractivityEvent(this, event)
                }
            }
        }
    }
    
    /**
     * Equality uses only the four constructor values and ignores the listener, pending actions and
     * the skip flag, so two controllers over the same ad, detector and actions compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this !== other) {
            if (other is InteractiveDetectorController) {
                if (adBaseManager == other.adBaseManager && adData == other.adData &&
                        detector == other.detector && actions == other.actions) {
                    return true
                }
            }
            return false
        }
        return true
    }
    
    override fun hashCode(): Int {
        // Folds the four hashes with multiplier 31 over the same values equals compares, so equal
        // controllers always have equal hashes.
        return ((adBaseManager.hashCode() * 31 + adData.hashCode()) * 31 + detector.hashCode()) * 31 + actions.hashCode()
    }
    
    override fun toString(): String {
        return "Interactive(adBaseManagerForModules=$adBaseManager, adData=$adData, detector=$detector, actions=$actions)"
    }
    
    // #region Helpers
    private fun buildQueryString(params: Map<String, String>?): String {
        // Builds "k=v" pairs joined by '&' in key iteration order, e.g. {a=1, b=2} gives
        // "a=1&b=2", each value URL-encoded ("a b" gives "a%20b"). A null or empty map gives "".
        val extraKeys = params?.keys
        var result = ""
        if (extraKeys != null) {
            for (key in extraKeys) {
                // Each pair is prefixed with '&', so {x=5} first builds "&x=5", and the leading
                // separator is cut below to give "x=5".
                result = "$result&$key=${Uri.encode(params?.get(key))}"
            }
            if (result.isNotEmpty()) {
                result = result.substring(1)
            }
        }
        return result
    }
    
    /**
     * Appends the same query string to each URL and sends every one through ClickTrackingSender
     * with this ad manager; an empty list sends nothing.
     */
    private fun fireTrackingUrls(urls: List<String>, queryParams: String) {
        for (rawUrl in urls) {
            val urlString = rawUrl.appendQueryParams(queryParams)
            ClickTrackingSender.track(urlString, adBaseManager, null, null)
        }
    }
    // #endregion Helpers
}
