/*
 * Represents one companion slot, which is weakly registered in the shared CompanionState. The
 * state pushes each new ad into the slot through setCurrentAd, and initialize and checkForNewData
 * pull the current ad on demand. Every path reports to the weakly held listener through onUpdate,
 * passing the resource, its type and the VAST click-through and size. The model also sends
 * analytics events for load errors and clicks, sends the companion click-tracking URLs, and fires
 * creative-view tracking at most once per started ad across all slots.
 */
package com.obleno.obfuscated.companion

import com.ad.core.adFetcher.model.Tracking
import com.ad.core.analytics.AnalyticsCollector
import com.ad.core.analytics.AnalyticsEvent
import com.ad.core.companion.CompanionResourceType
import com.ad.core.companion.internal.AdCompanionModelInterface
import com.ad.core.utils.SDKError
import com.obleno.obfuscated.context.SdkContext
import com.obleno.obfuscated.modules2.AdData2
import com.obleno.obfuscated.modules2.AdManager2
import com.obleno.obfuscated.tracking.AdTracker
import com.obleno.obfuscated.vast2.ClickTrackingSender
import java.lang.ref.WeakReference

internal class CompanionModel(val slotIndex: Int) : AdCompanionModelInterface {

    // resource / ad info
    var adId: String? = null
    var resourceType: CompanionResourceType? = null
    var adData: AdData2? = null
    var adManager: AdManager2? = null

    /**
     * The listener is weakly held. Once it is collected, every callback is silently skipped.
     */
    var listenerRef: WeakReference<AdCompanionModelInterface.Listener>? = null

    /**
     * Registration is stored in the current state object only, so it is lost after
     * CompanionManager.reset.
     */
    override fun register() = CompanionManager.state.addModel(this)
    override fun unregister() = CompanionManager.state.removeModel(this)

    override fun setListener(listener: AdCompanionModelInterface.Listener?) {
        this.listenerRef = if (listener != null) WeakReference(listener) else null
    }

    /**
     * Adopts the current ad only when it has both a resource and a type and its companionVast
     * differs from the one held. Otherwise it reports the previous values with updated set to
     * false.
     */
    override fun initialize() {
        val ad = CompanionManager.state.currentAd
        var updated = false
        if (ad?.companionResource != null && ad != null && ad.companionResourceType != null) {
            // Comparison is on companionVast, so a different ad object carrying an equal creative
            // counts as unchanged.
            if (adData?.companionVast != ad.companionVast) {
                updated = true
                adId = ad.companionResource
                resourceType = ad.companionResourceType
                adData = ad
                adManager = CompanionManager.state.manager
            }
        }
        listenerRef?.get()?.onInitializationFinished(slotIndex)

        listenerRef?.get()?.onUpdate(
            slotIndex,
            updated,
            adId,
            resourceType,
            adData?.companionVast?.companionClickThrough,
            adData?.companionVast?.width,
            adData?.companionVast?.height
        )
    }

    override fun checkForNewData() {
        val ad = CompanionManager.state.currentAd
        // Unlike initialize, this adopts the current ad even when it is null or has no resource,
        // so it can clear the slot. For example, with no vast held and no current ad, isNew is
        // true and the update carries only nulls.
        val isNew = adData?.companionVast == null || adData?.companionVast != ad?.companionVast
        if (isNew) {
            adData = ad
            adId = ad?.companionResource
            resourceType = ad?.companionResourceType
            adManager = CompanionManager.state.manager
        }
        listenerRef?.get()?.onUpdate(
            slotIndex,
            isNew,
            adId,
            resourceType,
            adData?.companionVast?.companionClickThrough,
            adData?.companionVast?.width,
            adData?.companionVast?.height
        )
    }

    override fun onContentFailedToLoad(errorCode: Int?, errorDescription: String?) {
        // Uses the ad and manager stored in this model, not the ones in the shared state.
        reportLoadError(adManager, adData, errorCode, errorDescription)
    }

    /**
     * Same as unregister.
     */
    override fun cleanup() = CompanionManager.state.removeModel(this)

    /**
     * Emits a companion load-error analytics event and dispatches it to the
     * registered analytics sink.
     */
    fun reportLoadError(
        adManager: AdManager2?,
        adData: AdData2?,
        errorCode: Int?,
        errorDescription: String?
    ) {
        // Standard ad parameters come first, followed by the fixed error code. errorCode and
        // errorMessage are added only when they are present. The manager's custom analytics data
        // is passed separately.
        val event = AnalyticsEvent(
            EVENT_COMPANION_VIEW_LOAD_AD_ERROR,
            "ADREN",
            AnalyticsCollector.Level.ERROR,
            LinkedHashMap<String, Any>().apply {
                putAll(AnalyticsEvent.buildParams(adManager, adData, null))
                put("error", SDKError.SDKErrorCode.COMPANION_VIEW_FAILED_TO_LOAD_CONTENT.rawValue.toString())
                if (errorCode != null) put("errorCode", errorCode)
                // For example, a 500-character description is cut to its first 200 characters.
                if (errorDescription != null) put("errorMessage", errorDescription.take(200))
            },
            adManager?.analyticsLifecycle?.customData?.params
        )
        // Nothing is sent when there is no analytics dispatcher.
        SdkContext.analyticsDispatcher?.dispatch(event)
    }

    /**
     * Each non-empty click-tracking URL produces one analytics event and one send. For example,
     * three entries with one null value give two events and two sends.
     */
    override fun fireCompanionClickTrackingUrls() {
        val vastAd = adData
        vastAd?.let { ad ->
            ad.companionVast?.companionClickTracking?.let { urls ->
                for (clickTracking in urls) {
                    // A null value becomes empty and is skipped.
                    val url = clickTracking.value ?: ""
                    if (url.isNotEmpty()) {
                        val manager = adManager
                        val event = AnalyticsEvent(
                            EVENT_FIRE_CLICK_TRACKING,
                            "ADREP",
                            AnalyticsCollector.Level.INFO,
                            LinkedHashMap<String, Any>().apply {
                                putAll(AnalyticsEvent.buildParams(manager, ad, null))
                            },
                            manager?.analyticsLifecycle?.customData?.params
                        )
                        SdkContext.analyticsDispatcher?.dispatch(event)
                        // Fire the click-tracking URL
                        ClickTrackingSender.track(url, adManager, null, null)
                    }
                }
            }
        }
        // The click event is sent once per call, even when there is no ad or no tracking URL.
        val manager = adManager
        val event = AnalyticsEvent(
            EVENT_AD_COMPANION_VIEW_CLICK,
            "ADREP",
            AnalyticsCollector.Level.INFO,
            LinkedHashMap<String, Any>().apply {
                putAll(AnalyticsEvent.buildParams(manager, adData, null))
            },
            manager?.analyticsLifecycle?.customData?.params
        )
        SdkContext.analyticsDispatcher?.dispatch(event)
    }

    /**
     * Called when the rendering [AdCompanionView]'s WebView finishes loading
     * a page. Fires [Tracking.EventType.CREATIVE_VIEW] once until the next ad starts.
     */
    override fun fireCreatedViewTrackingUrls() {
        // Only fire once — guard with state.idle
        if (CompanionManager.state.idle) return
        // idle is shared by all slots and reset to false only when an ad starts or updates, so
        // only the first slot to finish loading fires. A missing manager or ad below still uses up
        // that single firing.
        CompanionManager.state.idle = true

        val manager = adManager ?: return
        val ad = adData ?: return
        val tracker = AdTracker()
        tracker.fireEvent(
            manager,
            ad,
            Tracking.EventType.CREATIVE_VIEW,
            Tracking.MetricType.COMPANION_AD_METRIC,
            true
        )
    }

    companion object {
        private const val EVENT_FIRE_CLICK_TRACKING =
            "fire-click-tracking"
        private const val EVENT_AD_COMPANION_VIEW_CLICK =
            "ad-companion-view-click"
        private const val EVENT_COMPANION_VIEW_LOAD_AD_ERROR =
            "ad-companion-view-load-ad-error"
    }
}
