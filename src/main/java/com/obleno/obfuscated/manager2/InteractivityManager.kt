/*
 * Turns the interactive-ad data attached to each ad into working detectors and actions, and
 * forwards what those detectors report to a listener registered for each ad manager. After
 * activate, ad state events arrive through adEventListener. On Initialized, parseEvents
 * URL-decodes the ad's JSON and builds one controller per usable event, pairing a detector with a
 * map of actions. Speech events with variable listening become an HtmlSilenceAd that is held back
 * and added to the ad manager once the source ad starts playing. All later state events are passed
 * on to that ad's controllers. deactivate finishes and releases the detectors and clears every
 * shared map, the listeners and the queued actions.
 */
package com.obleno.obfuscated.manager2

import android.net.Uri
import android.util.Log
import com.ad.core.adBaseManager.AdBaseManager
import com.ad.core.adBaseManager.AdEvent
import com.ad.core.analytics.AnalyticsCollector
import com.ad.core.analytics.AnalyticsEvent
import com.ad.core.cache.CacheManager
import com.ad.core.utils.SDKError
import com.obleno.interactivead.InteractivityEvent
import com.obleno.interactivead.InteractivityListener
import com.obleno.interactivead.config.ConfigInteractiveAd
import com.obleno.interactivead.internal.action.Action
import com.obleno.interactivead.internal.action.Action.ActionId
import com.obleno.interactivead.internal.detection.Detector
import com.obleno.interactivead.internal.detection.Detector.DetectionId
import com.obleno.interactivead.internal.model.Event
import com.obleno.interactivead.internal.model.EventContainer
import com.obleno.interactivead.internal.model.InAppNotificationParams
import com.obleno.interactivead.internal.model.MethodTypeData
import com.obleno.interactivead.internal.model.PlayMediaFileParams
import com.obleno.interactivead.internal.model.SpeechParams
import com.obleno.interactivead.internal.model.helper.ActionAdapter
import com.obleno.interactivead.internal.model.helper.DataToStringAdapter
import com.obleno.interactivead.internal.model.helper.MethodAdapter
import com.obleno.obfuscated.action.BrowseAction
import com.obleno.obfuscated.action.CalendarAction
import com.obleno.obfuscated.action.CallAction
import com.obleno.obfuscated.action.DownloadImageAction
import com.obleno.obfuscated.action.DownloadPassAction
import com.obleno.obfuscated.action.NavigateAction
import com.obleno.obfuscated.action.PermissionAction
import com.obleno.obfuscated.action.PlayMediaFileAction
import com.obleno.obfuscated.action.SendEmailAction
import com.obleno.obfuscated.action.SkipAction
import com.obleno.obfuscated.context.SdkContext
import com.obleno.obfuscated.detection.BaseDetector
import com.obleno.obfuscated.interactive2.HtmlSilenceAd
import com.obleno.obfuscated.interactive.InAppNotificationDetector
import com.obleno.obfuscated.interactivity.InteractiveDetectorController
import com.obleno.obfuscated.lifecycle.ProcessStateTracker
import com.obleno.obfuscated.logging.Logger
import com.obleno.obfuscated.modules2.AdData2
import com.obleno.obfuscated.modules2.AdEventListener
import com.obleno.obfuscated.modules2.AdManager2
import com.obleno.obfuscated.modules2.AdModule
import com.obleno.obfuscated.modules2.ModuleAdBridge
import com.obleno.obfuscated.modules2.ModuleConfig
import com.obleno.obfuscated.modules2.ModuleEvent
import com.obleno.obfuscated.shake.ShakeDetectorAlgorithm
import com.obleno.obfuscated.shakedetector.ShakeDetectorSettings
import com.obleno.obfuscated.speech.SpeechDetector
import com.obleno.obfuscated.taptap.TapTapDetector
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Being a Kotlin object, its maps, config and started flag are shared by every ad manager in the
 * process; only actions is a concurrent collection, the other maps are plain mutable maps.
 */
object InteractivityManager: AdModule, ProcessStateTracker.ProcessStateListener {

    override val configClass = ConfigInteractiveAd::class
    override val name = "interactiveAd"

    /**
     * Guards activate and deactivate so that repeated calls to either are no-ops.
     */
    private var isStarted = false

    /**
     * Replaced in activate and reset to defaults in deactivate, so readers see default values
     * whenever the module is inactive.
     */
    var config = ConfigInteractiveAd()
        private set

    /**
     * One Moshi instance is shared by encoding and parsing; the custom adapters are added before
     * KotlinJsonAdapterFactory, so Moshi tries them first for the types they handle.
     */
    private val moshi = Moshi.Builder().add(ActionAdapter()).
        add(MethodAdapter()).add(DataToStringAdapter()).add(KotlinJsonAdapterFactory()).build()

    /**
     * Keyed by ad manager, then by ad. Filled on Initialized, read to pass on every later state,
     * and cleared only by deactivate.
     */
    internal val interactives = mutableMapOf<AdManager2, MutableMap<AdData2, MutableList<InteractiveDetectorController>>>()
    /**
     * Extended ads waiting for their source ad to start playing; an ad's entry is dropped once its
     * ads are added, and a manager's whole entry is dropped on AllAdsCompleted.
     */
    val extendedAds = mutableMapOf<AdManager2, MutableMap<AdData2, MutableList<AdData2>>>()
    /**
     * Listeners are held weakly so this object does not keep them alive; collected ones are pruned
     * before each dispatch and each registration.
     */
    val listeners = mutableMapOf<AdBaseManager, WeakReference<InteractivityListener>>()

    /**
     * Run and emptied when the process comes back to the foreground, and emptied on deactivate;
     * the copy-on-write list lets the loop run while other code adds entries.
     */
    val actions = CopyOnWriteArrayList<Action>()

    /**
     * One instance serves every controller. Controllers get only a weak reference, so this strong
     * field is what keeps it reachable.
     */
    private val interactivityListener = object : InteractiveDetectorController.InteractiveDetectorListener {

        override fun onInteractivityEvent( interactive: InteractiveDetectorController, interactivityEvent: InteractivityEvent) {
            dispatchEvent(interactive.adBaseManager, interactive.adData, interactivityEvent)
        }
    }

    /**
     * Prunes dead listeners first, then delivers only to the listener of this manager; if none is
     * registered or it was collected, the event is dropped.
     */
    private fun dispatchEvent(adBaseManager: AdManager2, adData: AdData2, event: InteractivityEvent) {
        removeStaleListeners()
        listeners[adBaseManager]?.get()?.onReceiveInteractivityEvent(adBaseManager, adData, event)
    }

    /**
     * Added to ModuleAdBridge in activate and removed in deactivate, so no ad events are handled
     * while the module is inactive.
     */
    private val adEventListener = object : AdEventListener {

        override fun onModuleEvent(event: ModuleEvent) {
            when (event.type) {
                // Clearing out extended ad data once all ads are completed
                AdEvent.Type.State.AllAdsCompleted -> {
                    // Only pending extended ads are dropped here; the controllers in interactives
                    // stay until deactivate.
                    extendedAds.remove(event.adManager)
                }
                AdEvent.Type.State.FirstAdWillInitialize -> {
                }
                AdEvent.Type.State.Initialized -> {
                    // An Initialized event with no ad data is ignored.
                    event.ad?.let { adData ->
                        val (interactiveDetectorControllers: List<InteractiveDetectorController>, extendedAdsData: List<AdData2>) = parseEvents(
                            event.adManager,
                            adData
                        )
                        // Map entries are made only when there is something to store, so managers
                        // without interactive ads never appear in interactives.
                        if (interactiveDetectorControllers.size > 0) {
                            // Nested maps are created lazily. A second Initialized for the same ad
                            // appends to the list instead of replacing it, so controllers build
                            // up.
                            if (interactives[event.adManager] == null) {
                                interactives[event.adManager] = mutableMapOf()
                            }
                            if (interactives[event.adManager]?.get(adData) == null) {
                                interactives[event.adManager]?.put(adData, mutableListOf())
                            }
                            interactives[event.adManager]?.get(adData)?.addAll(interactiveDetectorControllers)

                            // The advertising ID is passed on only when limit-ad-tracking is
                            // explicitly false; a missing macro context counts as true, so idfa
                            // stays null.
                            var idfa: String? = null
                            val lat = event.adManager.macroContext()?.limitAdTracking ?: true
                            if (!lat) {
                                idfa = event.adManager.macroContext()?.ifa
                            }
                            // Each new controller first gets the logging call with the ID (or
                            // null) and then the Initialized state; the loop walks a copy of the
                            // list.
                            interactiveDetectorControllers.toList().forEach { dc ->
                                dc.logMessage(idfa)
                                dc.onAdStateChanged(event.type as AdEvent.Type.State)
                            }
                        }
                        if (extendedAdsData.size > 0) {
                            if (extendedAds[event.adManager] == null) {
                                extendedAds[event.adManager] = mutableMapOf()
                            }
                            if (extendedAds[event.adManager]?.get(adData) == null) {
                                extendedAds[event.adManager]?.put(adData, mutableListOf())
                            }
                            extendedAds[event.adManager]?.get(adData)?.addAll(extendedAdsData)
                        }
                    }
                }
                AdEvent.Type.State.DidStartPlaying -> {
                    // Controllers of the ad see DidStartPlaying before any extended ads are added.
                    // A null ad matches no entry, so nothing runs.
                    interactives[event.adManager]?.get(event.ad)?.toList()?.forEach { dc ->
                        dc.onAdStateChanged(event.type as AdEvent.Type.State)
                    }
                    event.ad?.let { adData ->
                        extendedAds[event.adManager]?.get(adData)?.forEach {
                            // Each extended ad is added to the manager's queue, and EXTEND_AD is
                            // dispatched once per extended ad, tagged with the source ad rather
                            // than the new one.
                            event.adManager.addAd(it)
                            dispatchEvent(event.adManager, adData, InteractivityEvent.EXTEND_AD)
                        }
                        // Removing the entry means a repeated DidStartPlaying for the same ad does
                        // not add the extended ads twice.
                        extendedAds[event.adManager]?.remove(adData)
                    }
                }
                // These states are only forwarded; the manager adds no logic of its own for them.
                AdEvent.Type.State.Unknown,
                AdEvent.Type.State.PreparingForPlay,
                AdEvent.Type.State.ReadyForPlay,
                AdEvent.Type.State.WillStartBuffering,
                AdEvent.Type.State.DidFinishBuffering,
                AdEvent.Type.State.DidResumePlaying,
                AdEvent.Type.State.DidPausePlaying,
                AdEvent.Type.State.DidFinishPlaying,
                AdEvent.Type.State.Completed,
                AdEvent.Type.State.DidSkip,
                AdEvent.Type.State.NotUsed,
                AdEvent.Type.State.AdUpdated -> {
                    // The loop walks a copy, so a controller that changes the stored list during
                    // the callback does not disturb it.
                    interactives[event.adManager]?.get(event.ad)?.toList()?.forEach { dc ->
                        dc.onAdStateChanged(event.type as AdEvent.Type.State)
                    }
                }
                is AdEvent.Type.Position -> {
                }
                is AdEvent.Type.Other -> {
                }
            }
        }

        override fun attach(adManager: AdManager2) {}
    }

    override fun activate(moduleConfig: ModuleConfig?, function: (() -> Unit)?) {
        if (isStarted) {
            return
        }
        isStarted = true
        // A null module config gives the defaults.
        config = moduleConfig as ConfigInteractiveAd? ?: ConfigInteractiveAd()

        ModuleAdBridge.addModule(adEventListener)

        // While the module is active, actions queued in the background run when the app returns.
        SdkContext.secondaryTracker?.addProcessStateListener(this)
    }

    /**
     * Returns a checked copy and does not touch the config field. maxMicOpen is clamped to 5..30,
     * so 2.0 becomes 5.0, 45.0 becomes 30.0 and 12.0 is kept; an argument that is not a
     * ConfigInteractiveAd gives the defaults.
     */
    override fun validateConfig(config: Any): ConfigInteractiveAd {
        return (config as? ConfigInteractiveAd)?.let {
            val maxMicOpen = it.maxMicOpen.coerceAtLeast(5.0).coerceAtMost(30.0)
            ConfigInteractiveAd(it.enabled, it.enableAWSTranscriber, maxMicOpen, it.ignoreSilenceDuration)
        } ?: ConfigInteractiveAd()
    }

    override fun deactivate() {
        if (!isStarted) {
            return
        }
        isStarted = false

        // Both event sources are detached before the detectors are torn down, so no new state or
        // foreground callback reaches controllers being released.
        SdkContext.secondaryTracker?.removeProcessStateListener(this)

        ModuleAdBridge.removeModule(adEventListener)

        // Controllers from all managers and ads are first gathered into one flat list. Only
        // detectors that are BaseDetector instances are finished and then released; any other kind
        // is simply dropped with the maps.
        mutableListOf<InteractiveDetectorController>().let { detectors ->
            interactives.forEach { (_, mutableMap) ->
                mutableMap.forEach { (_, mutableList) ->
                    detectors.addAll(mutableList)
                }
            }
            detectors.forEach { interactiveDetectorController ->
                (interactiveDetectorController.detector as? BaseDetector)?.let { detector ->
                    detector.finish()
                    detector.release()
                }
            }
        }
        // With every map, listener and queued action cleared, and config reset below, a later
        // activate starts from an empty state.
        interactives.clear()
        extendedAds.clear()
        listeners.clear()
        actions.clear()

        config = ConfigInteractiveAd()
    }

    /**
     * Makes a follow-up ad for a speech event with variable listening. It keeps the event's method
     * id, notifications, tracking events and action, swaps in adjusted speech params, and copies
     * the companion data of the source ad.
     */
    fun createExtendedAd(
        adData: AdData2,
        params: SpeechParams,
        event: Event
    ): HtmlSilenceAd {
        // Keywords, language, silence duration, extendable time and vibrate come from the original
        // params; the other four positional slots are fixed to 0 or true.
        val speechParams = SpeechParams(
            params.triggerKeyword,
            params.multipleKeywords,
            params.language,
            0,
            params.silenceDuration,
            true,
            params.extendableTimeInMillis,
            0,
            params.vibrate,
            true
        )

        // New Extended Ad Params for isExtendedAd
        val extendedEvent = Event(
            MethodTypeData(
                id = event.method.id,
                params = speechParams,
                notifications = event.method.notifications,
                trackingEvents = event.method.trackingEvents
            ),
            action = event.action
        )

        // The new ad's interactive info is the URL-encoded JSON of a one-event container.
        // parseEvents reads it when that ad is initialized, and it skips re-extending params
        // marked isExtendedAd. If encoding failed, null is passed.
        return HtmlSilenceAd(
            encodeEventContainer(extendedEvent),
            adData.companionResource,
            adData.companionResourceType,
            adData.companionVast,
            adData.companionCreative,
            adData.companionFound,
            adData.allCompanions.toMutableList()
        ).also {
            Logger.debug("InteractivityManager", "constructExtendedAd: extendedAdData = ${it.interactiveInfo}")
        }
    }

    /**
     * Wraps the single event in a container, serializes it with the shared Moshi instance and
     * URL-encodes the result; any exception leaves the return value null.
     */
    fun encodeEventContainer(event: Event): String? {
        val container = EventContainer(listOf(event))
        var encoded: String? = null
        try {
            encoded = Uri.encode(moshi.adapter(EventContainer::class.java).toJson(container))
        } catch (e: Exception) {}
        return encoded
    }

    /**
     * Returns null when no analytics dispatcher is available, in which case nothing is dispatched.
     */
    fun reportPrecacheError(adData: AdData2, adBaseManagerForModules: AdManager2): Unit? {
        // The event carries the common parameters for this manager and ad, plus precacheEnabled
        // set to true and the MISSING_URL error code as a string; customParams may be null when
        // the manager has no analytics lifecycle data.
        return AnalyticsEvent(
            id = "interactive-manager-schedule-precache-error",
            category = "IADS",
            level = AnalyticsCollector.Level.ERROR,

            params = mutableMapOf<String, Any>().apply {
                putAll(AnalyticsEvent.buildParams(adBaseManagerForModules, adData, null))
                put("precacheEnabled", true)
                put("error", SDKError.SDKErrorCode.MISSING_URL.rawValue.toString())
            },
            customParams = adBaseManagerForModules.analyticsLifecycle?.customData?.params
        ).let { event ->
            SdkContext.analyticsDispatcher?.dispatch(event)
        }
    }

    /**
     * Each manager has at most one listener, so a new registration replaces the old one, and
     * passing null unregisters.
     */
    fun registerListener(adBaseManager: AdBaseManager, listener: InteractivityListener?) {
        removeStaleListeners()
        if (listener != null) {
            listeners[adBaseManager] = WeakReference(listener)
        } else {
            listeners.remove(adBaseManager)
        }
    }

    /**
     * Runs only when the manager has a player whose cacheAssetsHint is set. Each
     * PlayMediaFileAction with a non-empty mediaFile is handed to CacheManager; an empty or null
     * one reports a precache error. Other actions, and params of another type, are skipped.
     */
    fun precacheMediaFiles(adBaseManager: AdManager2, interactions: Map<Int, Action>, adData: AdData2) {
        // precache assets if needed
        adBaseManager.adPlayer?.let { player ->
            if (player.cacheAssetsHint) {
                interactions.values.forEach {
                    if (it is PlayMediaFileAction) {
                        (it.actionTypeData.params as? PlayMediaFileParams)?.run {
                            if (!mediaFile.isNullOrEmpty()) {
                                CacheManager.addAssetToCache(mediaFile)
                            } else {
                                reportPrecacheError(adData, adBaseManager)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Iterates over a copy of the keys, so removing entries inside the loop does not break the
     * iteration.
     */
    fun removeStaleListeners() {
        listeners.keys.toList().forEach { adBaseManager ->
            if (listeners[adBaseManager]?.get() == null) {
                listeners.remove(adBaseManager)
            }
        }
    }

    /**
     * Going to the foreground runs every queued action in order and then empties the queue; going
     * to the background does nothing.
     */
    override fun onUpdateProcessState(newForegroundState: Boolean) {
        if (newForegroundState) {
            actions.forEach {
                it.perform()
            }
            actions.clear()
        }
    }

    /**
     * Returns the controllers and the extended ads built from the ad's events. Because both lists
     * live outside the try, an exception partway through still returns what earlier events
     * produced, and the error is logged.
     */
    internal fun parseEvents(adBaseManager: AdManager2, adData: AdData2): Pair<List<InteractiveDetectorController>, List<AdData2>> {
        val controllers = mutableListOf<InteractiveDetectorController>()
        val extendedAds = mutableListOf<AdData2>()
        adData.interactiveInfo?.let { iadString ->
            if (iadString.isNotEmpty()) {
                // Every '+' is stripped before percent-decoding and every newline after it. For
                // example "a%2Bb+c" becomes "a%2Bbc" and then "a+bc".
                val decoded = Uri.decode(iadString.replace("+", "")).replace("\n", "")

                decoded.let { json ->
                    try {
                        // A null parse result produces no controllers and no extended ads.
                        val eventContainer = moshi.adapter(EventContainer::class.java)
                            .fromJson(json)

                        eventContainer?.let { container ->
                            container.events.forEach { ev ->
                                var detector: Detector?

                                when (ev.method.id) {
                                    DetectionId.SHAKE -> {
                                        // Shake detection uses fixed settings here, not values
                                        // taken from the event.
                                        detector = ShakeDetectorAlgorithm(ev.method, ShakeDetectorSettings(13.0, 0.5, 0.25, 4, 30.0))
                                    }
                                    DetectionId.IN_APP_NOTIFICATION -> {
                                        detector = InAppNotificationDetector(ev.method)
                                    }
                                    DetectionId.SPEECH -> {
                                        detector = SpeechDetector(ev.method)
                                    }
                                    DetectionId.TAP_TAP -> {
                                        detector = TapTapDetector(ev.method)
                                    }
                                    else -> {
                                        detector = null
                                    }
                                }
                                // The top-level action is mapped from its id; a missing action or
                                // an unknown id leaves it null.
                                var action: Action? = null
                                var interactions = mutableMapOf<Int, Action>()
                                ev.action?.let { actionType ->
                                    action = when (actionType.id) {
                                        ActionId.BROWSE -> BrowseAction(actionType)
                                        ActionId.CALENDAR -> CalendarAction(actionType)
                                        ActionId.CALL -> CallAction(actionType)
                                        ActionId.DOWNLOAD_IMAGE_FILE -> DownloadImageAction(actionType)
                                        ActionId.DOWNLOAD_PASS_FILE -> DownloadPassAction(actionType)
                                        ActionId.NAVIGATE -> NavigateAction(actionType)
                                        ActionId.PERMISSION -> PermissionAction(actionType)
                                        ActionId.PLAY_MEDIA_FILE -> PlayMediaFileAction(actionType)
                                        ActionId.SEND_EMAIL -> SendEmailAction(actionType)
                                        ActionId.SKIP -> SkipAction(actionType)
                                        else -> null
                                    }
                                }

                                // Shake and tap-tap use only the top-level action, under key 0.
                                // The in-app notification branch ignores it and keys each button's
                                // action by button id. Speech puts it under key 0 and each keyword
                                // action under that keyword's id.
                                if (detector is ShakeDetectorAlgorithm) {
                                    // ShakeParams Contains only one action
                                    action?.let {
                                        interactions[0] = it
                                    }
                                } else if (detector is InAppNotificationDetector) {
                                    // InAppNotificationDetector | multiple buttons
                                    (ev.method.params as? InAppNotificationParams)?.let { params ->
                                        params.buttons?.forEach {
                                            val action: Action? = it.actionType?.let { actionType ->
                                                when (actionType.id) {
                                                    ActionId.BROWSE -> BrowseAction(actionType)
                                                    ActionId.CALENDAR -> CalendarAction(actionType)
                                                    ActionId.CALL -> CallAction(actionType)
                                                    ActionId.DOWNLOAD_IMAGE_FILE -> DownloadImageAction(actionType)
                                                    ActionId.DOWNLOAD_PASS_FILE -> DownloadPassAction(actionType)
                                                    ActionId.NAVIGATE -> NavigateAction(actionType)
                                                    ActionId.PERMISSION -> PermissionAction(actionType)
                                                    ActionId.PLAY_MEDIA_FILE -> PlayMediaFileAction(actionType)
                                                    ActionId.SEND_EMAIL -> SendEmailAction(actionType)
                                                    ActionId.SKIP -> SkipAction(actionType)
                                                    else -> null
                                                }
                                            }
                                            // If two buttons share an id, the later one overwrites
                                            // the earlier action.
                                            action?.let { action ->
                                                interactions[it.id] = action
                                            }
                                        }
                                    }
                                } else if (detector is SpeechDetector) {
                                    // SpeechDetector
                                    action?.let {
                                        interactions[0] = it
                                    }
                                    (ev.method.params as? SpeechParams)?.let { params ->
                                        // Adding other keywords actions
                                        params.multipleKeywords?.forEach {
                                            val action: Action? = it.action?.let { actionType ->
                                                when (actionType.id) {
                                                    ActionId.BROWSE -> BrowseAction(actionType)
                                                    ActionId.CALENDAR -> CalendarAction(actionType)
                                                    ActionId.CALL -> CallAction(actionType)
                                                    ActionId.DOWNLOAD_IMAGE_FILE -> DownloadImageAction(actionType)
                                                    ActionId.DOWNLOAD_PASS_FILE -> DownloadPassAction(actionType)
                                                    ActionId.NAVIGATE -> NavigateAction(actionType)
                                                    ActionId.PERMISSION -> PermissionAction(actionType)
                                                    ActionId.PLAY_MEDIA_FILE -> PlayMediaFileAction(actionType)
                                                    ActionId.SEND_EMAIL -> SendEmailAction(actionType)
                                                    ActionId.SKIP -> SkipAction(actionType)
                                                    else -> null
                                                }
                                            }
                                            // A keyword whose id is 0 replaces the top-level
                                            // speech action stored under key 0.
                                            action?.let { action ->
                                                interactions[it.id] = action
                                            }
                                        }
                                    }
                                }
                                else if (detector is TapTapDetector) {
                                    action?.let {
                                        interactions[0] = it
                                    }
                                }

                                // An event is kept only if it has a known detector and at least
                                // one resolved action; for example, a shake event whose action id
                                // is unknown is dropped.
                                if (detector != null && interactions.values.isNotEmpty()) {
                                    val params = (detector.methodTypeData.params as? SpeechParams)
                                    // A speech event with variable listening that is not already
                                    // extended becomes an extended ad, and no controller is made
                                    // for it now. Non-speech params are null here and fall through
                                    // to the else branch.
                                    if ((detector is SpeechDetector &&
                                                params?.variableListening == true &&
                                                !params.isExtendedAd)) {
                                        // ExtendedAdData must be created
                                        extendedAds.add(createExtendedAd(adData, params, ev))
                                    } else {
                                        // Media files are queued for caching before the controller
                                        // exists, and only for events that get a controller.
                                        precacheMediaFiles(adBaseManager, interactions, adData)
                                        interactions.let { interactions ->
                                            interactions.let { interactions ->
                                                InteractiveDetectorController(
                                                    adBaseManager = adBaseManager,
                                                    adData = adData,
                                                    detector = detector,
                                                    actions = interactions
                                                ).also { interactiveDetectorController ->
                                                    interactiveDetectorController.setListenerRef(WeakReference(interactivityListener))
                                                    // The controller holds a weak reference to the
                                                    // shared listener, so its events reach dispatchEvent
                                                    // and from there the registered listener.
                                                    controllers.add(interactiveDetectorController)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (error: Exception) {
                        // An exception with no message is logged as an empty string.
                        Log.e("InteractivityManager", error.message ?: "")
                    }
                }
            }
        }
        return Pair(controllers, extendedAds)
    }
}
