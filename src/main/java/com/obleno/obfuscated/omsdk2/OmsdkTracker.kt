/*
 * Base tracker for one OMSDK ad session. Construction builds the session through the session
 * factory with a BEGIN_TO_RENDER impression, then binds ad events and media events to it, sending
 * an analytics error for each one it cannot bind because no session exists. Interactions that
 * arrive before startTracking are queued in pendingStates and replayed once startTracking starts
 * the session. After that, interactions and volume changes reach the media events only while
 * isActive holds. The report methods send fixed analytics events through the SDK dispatcher and do
 * nothing when no dispatcher is set.
 */
package com.obleno.obfuscated.omsdk2

import com.ad.core.analytics.AnalyticsCollector
import com.ad.core.analytics.AnalyticsEvent
import com.ad.core.utils.SDKError
import com.iab.omid.library.obleno.adsession.AdSession
import com.iab.omid.library.obleno.adsession.CreativeType
import com.iab.omid.library.obleno.adsession.ImpressionType
import com.iab.omid.library.obleno.adsession.media.InteractionType
import com.iab.omid.library.obleno.adsession.VerificationScriptResource
import com.obleno.obfuscated.context.SdkContext
import com.obleno.obfuscated.device2.AdCoroutines
import com.obleno.obfuscated.logging.Logger
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

abstract class OmsdkTracker(
    omsdkAdSessionFactory: OmsdkAdSessionFactory,
    omsdkAdEventsFactory: OmsdkAdEventsFactory,
    omsdkMediaEventsFactory: OmsdkMediaEventsFactory,
    verificationScriptResources: List<VerificationScriptResource>,
    val omsdkTrackerData: OmsdkTrackerData,
    val creativeType: CreativeType
) {

    /**
     * Null whenever the factory returns null, which it does when loading the script or creating
     * the session throws; the OMSDK calls in this class then skip.
     */
    val adSession: AdSession? = omsdkAdSessionFactory.createAdSession(
        verificationScriptResources,
        creativeType,
        ImpressionType.BEGIN_TO_RENDER,
        "",
        "")
    /**
     * The run branch is taken only when adSession is null, since the factory returns non-null; an
     * exception from the factory is not caught here and leaves the constructor.
     */
    val adEvents: OmsdkAdEvents? = (adSession?.let { omsdkAdEventsFactory.createAdEvents(it) }
    ?: run {
        SdkContext.analyticsDispatcher?.dispatch(
            AnalyticsEvent("omsdk-bad-adEvents","OMSDK", AnalyticsCollector.Level.ERROR,
                mutableMapOf())
        )
        null
    })
    /**
     * Same fallback as adEvents, reported under its own event name.
     */
    val mediaEvents: OmsdkMediaEvents? = (adSession?.let { omsdkMediaEventsFactory.createMediaEvents(it) }
    ?: run {
        SdkContext.analyticsDispatcher?.dispatch(
            AnalyticsEvent("omsdk-bad-media-events","OMSDK", AnalyticsCollector.Level.ERROR,
                mutableMapOf())
        )
        null
    })
    /**
     * Coroutines launched in this scope run on the Android main thread.
     */
    val scope = CoroutineScope(Dispatchers.Main + CoroutineName("OmsdkTracker"))
    /**
     * Read once at construction, so later changes to omsdkTrackerData are not seen.
     */
    val skipOffset = omsdkTrackerData.skipDelaySeconds

    var started = false
    /**
     * Holds events that arrive before startTracking; only InteractionType entries are replayed,
     * and anything else throws in strict mode or is just logged.
     */
    val pendingStates = mutableListOf<Any>()
    var finished = false
    var adLoaded = false

    fun startTracking() {
        Logger.info(
            "OmsdkTracker",
            "startTracking(): Calling OMSDK adSession?.start()"
        )
        // Session start is reported before start() and only when a session exists; started still
        // becomes true without one, so interactions stop being queued.
        adSession?.also {
            reportSessionStarted()
            it.start()
        }
        // Must precede the replay: with started false, onInteraction would add each replayed item
        // back into pendingStates while it is being iterated, throwing
        // ConcurrentModificationException.
        started = true
        pendingStates.forEach { pendingState ->
            when (pendingState) {
                is InteractionType -> {
                    onInteraction(pendingState)
                }
                else ->
                    if (AdCoroutines.StrictMode.isStrict) {
                        throw IllegalArgumentException("Unknown pending state: [$pendingState]")
                    } else {
                        Logger.debug("OmsdkTracker", "Unknown pending state: [$pendingState]")
                    }
            }
        }
        // Emptied after replay so a second startTracking call does not resend the same
        // interactions.
        pendingStates.clear()

    }

    /**
     * Reports a user interaction to OMSDK; it is queued until tracking has started.
     * @param interactionType InteractionType of the user
     */
    fun onInteraction(interactionType: InteractionType) {
        // Queues only while neither flag is set; an interaction after finished falls through to
        // isActive, which is false, and is dropped.
        if (!started && !finished) {
            pendingStates.add(interactionType)
            return
        }
        if (!isActive()) {
            Logger.debug(
                "OmsdkTracker",
                "Dropping InteractionType: $interactionType as the ad session is finished"
            )
            return
        }
        // Both the holder and its wrapped MediaEvents may be null, and either one being null
        // silently skips the call.
        mediaEvents?.also { omsdkMediaEvents ->
            Logger.debug(
                "P:OmsdkMediaEvents",
                "adUserInteraction() called with: interactionType = [$interactionType]"
            )
            omsdkMediaEvents.mediaEvents?.also { events ->
                events.adUserInteraction(interactionType)
            }
        }
    }

    /**
     * Unlike onInteraction, a volume change is not queued: it is dropped unless the session is
     * active, since the session must pass checkStarted.
     */
    fun onVolumeChange(volume: Float) {
        if (!isActive()) {
            return
        }
        Logger.info(
            "OmsdkTracker",
            "handleVolumeChange() Calling OMSDK audioEvents.volumeChange(newVolume = [$volume])"
        )
        mediaEvents?.also { omsdkMediaEvents ->
            Logger.debug(
                "P:OmsdkMediaEvents",
                "volumeChange() called with: audioPlayerVolume = [$volume]"
            )
            omsdkMediaEvents.mediaEvents?.also { events ->
                events.volumeChange(volume)
            }
        }
    }

    /**
     * True only in the window between startTracking and finished being set.
     */
    fun isActive(): Boolean {
        return started && !finished
    }

    /**
     * Each report method sends one fixed analytics event; the error ones carry the SDK error
     * code's raw value, as a string, under the key "error".
     */
    fun reportMissingAdEvents() {
        SdkContext.analyticsDispatcher?.dispatch(
            AnalyticsEvent("omsdk-adLoaded-error","OMSDK", AnalyticsCollector.Level.ERROR,
                mutableMapOf("error" to SDKError.SDKErrorCode.MISSING_OMID_AD_EVENTS.rawValue.toString()))
        )
    }

    fun reportAdLoadedOk() {
        SdkContext.analyticsDispatcher?.dispatch(
            AnalyticsEvent("omsdk-adLoaded-ok","OMSDK", AnalyticsCollector.Level.INFO,
                mapOf())
        )
    }

    fun reportImpressionError() {
        SdkContext.analyticsDispatcher?.dispatch(
            AnalyticsEvent("omsdk-impression-error","OMSDK", AnalyticsCollector.Level.ERROR,
                mutableMapOf("error" to SDKError.SDKErrorCode.AD_SESSION_FINISHED_OR_IMPRESSION_ALREADY_SENT.rawValue.toString()))
        )
    }

    fun reportImpressionOk() {
        SdkContext.analyticsDispatcher?.dispatch(
            AnalyticsEvent("omsdk-impression-ok","OMSDK", AnalyticsCollector.Level.INFO,
                mutableMapOf())
        )
    }

    fun reportSessionFinished() {
        SdkContext.analyticsDispatcher?.dispatch(
            AnalyticsEvent("omsdk-adSession-finish","OMSDK", AnalyticsCollector.Level.INFO,
                mapOf())
        )
    }

    fun reportSessionStarted() {
        SdkContext.analyticsDispatcher?.dispatch(
            AnalyticsEvent("omsdk-adSession-start","OMSDK", AnalyticsCollector.Level.INFO,
                mapOf())
        )
    }

    fun reportSessionStartError() {
        SdkContext.analyticsDispatcher?.dispatch(
            AnalyticsEvent("omsdk-adSession-start-error","OMSDK", AnalyticsCollector.Level.ERROR,
            mutableMapOf("error" to SDKError.SDKErrorCode.MISSING_VIDEO_VIEW_IN_OMID_AD_SESSION_ERROR.rawValue.toString())
                )
        )
    }

    /**
     * Same condition that makes onInteraction queue instead of send.
     */
    fun isNotStarted(): Boolean {
        return !started && !finished
    }

    /**
     * Subclasses decide readiness; nothing in this class calls it.
     */
    abstract fun isReady(): Boolean

    companion object
}
