/*
 * Sends tracking requests and analytics for an ad's lifecycle: impressions, playback positions,
 * player states, other tracked events, errors and the no-ad case. Most fire methods follow one
 * order: send the ad's own URLs for the event only when the caller's shouldFire flag is set,
 * dispatch analytics through SdkContext.analyticsDispatcher, then send any extra URLs the
 * manager's adapter supplies through adapterRef, whatever the flag. The one state kept across
 * calls is firedAds, which limits impressions to once per ad.
 */
package com.obleno.obfuscated.tracking

import com.ad.core.adBaseManager.AdEvent.Type
import com.ad.core.adFetcher.model.Tracking
import com.ad.core.adFetcher.model.Tracking.EventType
import com.ad.core.adFetcher.model.Tracking.MetricType
import com.ad.core.analytics.AnalyticsCollector
import com.ad.core.analytics.AnalyticsEvent
import com.ad.core.macro.VASTErrorCode
import com.obleno.obfuscated.context.SdkContext
import com.obleno.obfuscated.modules2.AdData2
import com.obleno.obfuscated.modules2.AdManager2
import com.obleno.obfuscated.vast2.ClickTrackingSender
import com.obleno.obfuscated.vast2.MacroContext

internal class AdTracker {

  /**
   * Ads whose impression has been handled, checked with contains so repeats are judged by AdData2
   * equality; this class never removes entries.
   */
  internal val firedAds = mutableListOf<AdData2>()

  /**
   * Tracking APIs
   */
  private fun fireUrl(
    url: String,
    adManager: AdManager2
  ) {
    // Impression and tracking URLs go out here with the manager and no further arguments, while
    // error and no-ad URLs call ClickTrackingSender directly with a MacroContext.
    ClickTrackingSender.track(
      url,
      adManager,
      null,
      null
    )
  }

  /**
   * The given URL is sent, without a manager, only when shouldFireNoAdUrls is set; no analytics
   * event is dispatched for the no-ad case.
   */
  fun fireNoAd(adBaseManagerForModules: AdManager2, urlString: String, shouldFireNoAdUrls: Boolean) {
    if (shouldFireNoAdUrls) {
      ClickTrackingSender.track(urlString,null)
    }

    // The adapter's no-ad URLs are sent whatever the flag; with no adapter nothing more happens.
    adBaseManagerForModules.adapterRef?.get()?.let { vastAdapter ->
      vastAdapter.urlsForNoAd(adBaseManagerForModules, urlString)?.forEach {
        // Each URL gets its own context carrying NO_VAST_RESPONSE_AFTER_WRAPPER as the error code.
        val macroContext =
          MacroContext(errorCode = VASTErrorCode.NO_VAST_RESPONSE_AFTER_WRAPPER)

        ClickTrackingSender.track(it, null, macroContext)
      }
    }
  }

  fun fireImpression(
    adBaseManagerForModules: AdManager2,
    ad: AdData2,
    shouldFireImpressionUrls: Boolean
  ) {
    // Make sure we do it only once time.
    if (firedAds.contains(ad)) return
    // The ad is marked before anything is sent, so a call with shouldFireImpressionUrls false
    // still uses up the ad's one impression and a later call with true sends nothing.
    firedAds.add(ad)

    if (shouldFireImpressionUrls) {
      // One fire-impression analytics event is dispatched per impression URL, so an ad with three
      // impressions yields three requests and three events.
      ad.impressions.forEach { impression ->
        fireUrl(
          url = impression.value,
          adManager = adBaseManagerForModules
        )
        val data = mutableMapOf<String, Any>()
        data.putAll(AnalyticsEvent.buildParams(adBaseManagerForModules, ad, null))
        val event = AnalyticsEvent(
            "fire-impression",
            "ADREP",
            AnalyticsCollector.Level.INFO,
            data,
            adBaseManagerForModules.analyticsLifecycle?.customData?.params
        )
        SdkContext.analyticsDispatcher?.dispatch(event)
      }
    }

    // Adapter impression URLs are sent whatever the flag, but only on the first call for this ad.
    adBaseManagerForModules.adapterRef?.get()?.let { vastAdapter ->
      vastAdapter.urlsForImpression(adBaseManagerForModules, ad)?.forEach {
        fireUrl(it, adBaseManagerForModules)
      }
    }
  }

  fun firePosition(
    adBaseManagerForModules: AdManager2,
    ad: AdData2,
    duration: Double,
    position: Type.Position,
    shouldFireUrls: Boolean
  ) {
    // The position is mapped to its tracking event type, which selects both the ad's trackings and
    // the adapter's URLs.
    val event = position.toTrackingEvent()
    if (shouldFireUrls) {
      val trackings = ad.getTrackingEvents(event, Tracking.MetricType.LINEAR_AD_METRIC)
        .let { trackings ->
          if (position is Type.Position.Progress) {
            // don't use trackings that have incompatible offset
            trackings.filter {
              // Progress trackings are kept only when their offset, as a fraction of the ad,
              // equals this position exactly; a 5 s offset in a 20 s ad gives 0.25 and a 25
              // percent offset also gives 0.25, both matching Progress(0.25).
              when (val offsetType = it.offsetType()) {
                is Tracking.OffsetType.Time -> {
                  // With zero or negative duration a time offset can't be converted and never
                  // matches.
                  if (duration > 0) offsetType.value / duration == position.position
                  else false
                }
                is Tracking.OffsetType.Percent -> offsetType.value / 100.0 == position.position
                // Trackings without a readable offset are dropped for progress positions.
                null -> false
              }
            }
          } else trackings
        }
      // Each kept tracking yields one URL request and one fire-tracking analytics event carrying
      // its event name.
      trackings.forEach {
        fireUrl(
          url = it.value,
          adManager = adBaseManagerForModules
        )
        reportTrackingEvent(adBaseManagerForModules, ad, it.event)
      }
    }

    // A single trigger-vast-event is reported whatever the flag and however many trackings
    // matched.
    reportVastEvent(adBaseManagerForModules, ad, event, Tracking.MetricType.LINEAR_AD_METRIC)
    adBaseManagerForModules.adapterRef?.get()?.let { vastAdapter ->
      vastAdapter.urlsForTracking(event, adBaseManagerForModules, ad)?.forEach {
        fireUrl(it, adBaseManagerForModules)
      }
    }
  }

  fun fireState(
    adBaseManagerForModules: AdManager2,
    ad: AdData2,
    state: Type.State,
    shouldFireUrls: Boolean
  ) {
    // States with no matching tracking event do nothing at all: no URLs, no analytics.
    state.toTrackingEvent()?.let { event ->
      if (shouldFireUrls) {
        ad.getTrackingEvents(event, Tracking.MetricType.LINEAR_AD_METRIC).forEach {
          fireUrl(
            url = it.value,
            adManager = adBaseManagerForModules
          )
          reportTrackingEvent(adBaseManagerForModules, ad, it.event)
        }
      }

      reportVastEvent(adBaseManagerForModules, ad, event, Tracking.MetricType.LINEAR_AD_METRIC)
      adBaseManagerForModules.adapterRef?.get()?.let { vastAdapter ->
        vastAdapter.urlsForTracking(event, adBaseManagerForModules, ad)?.forEach {
          fireUrl(it, adBaseManagerForModules)
        }
      }
    }
  }

  fun fireEvent(
    adBaseManagerForModules: AdManager2,
    ad: AdData2,
    eventType: EventType,
    metricType: MetricType,
    shouldFireUrls: Boolean
  ) {
    // Unlike the position and state paths, the metric type comes from the caller instead of being
    // fixed to the linear metric.
    if (shouldFireUrls) {
      ad.getTrackingEvents(eventType, metricType).forEach {
        fireUrl(
          url = it.value,
          adManager = adBaseManagerForModules
        )
        reportTrackingEvent(adBaseManagerForModules, ad, it.event)
      }
    }

    adBaseManagerForModules.adapterRef?.get()?.let { vastAdapter ->
      vastAdapter.urlsForTracking(eventType, adBaseManagerForModules, ad)?.forEach {
        fireUrl(it, adBaseManagerForModules)
      }
    }
    reportVastEvent(
      adBaseManagerForModules,
      ad,
      eventType,
      metricType
    )
  }

  fun fireError(
    adBaseManagerForModules: AdManager2,
    ad: AdData2,
    errorCode: VASTErrorCode?,
    shouldFireErrorUrls: Boolean
  ) {
    // A missing code becomes GENERAL_LINEAR_ERROR, used both for the ad's error URLs and for the
    // adapter lookup.
    val finalErrorCode = errorCode ?: VASTErrorCode.GENERAL_LINEAR_ERROR
    val macroContext = MacroContext(errorCode = finalErrorCode)
    if (shouldFireErrorUrls) {
      ad.errors.forEach {
        // Error URLs are sent without a manager, with the error code carried in the MacroContext.
        ClickTrackingSender.track(it, null, macroContext)
      }
    }
    // The fire-error event is dispatched whatever the flag, with only the buildParams data.
    val data = mutableMapOf<String, Any>()
    data.putAll(AnalyticsEvent.buildParams(adBaseManagerForModules, ad, null))
    val event = AnalyticsEvent(
        "fire-error",
        "ADREP",
        AnalyticsCollector.Level.INFO,
        data,
        adBaseManagerForModules.analyticsLifecycle?.customData?.params
    )
    SdkContext.analyticsDispatcher?.dispatch(event)
    adBaseManagerForModules.adapterRef?.get()?.let { vastAdapter ->
      vastAdapter.urlsForError(finalErrorCode, adBaseManagerForModules, ad)?.forEach {
        ClickTrackingSender.track(it, null, macroContext)
      }
    }
  }

  private fun reportVastEvent(
    adManager: AdManager2,
    ad: AdData2,
    event: EventType,
    metric: MetricType
  ) {
    val data = mutableMapOf<String, Any>()
    data.putAll(AnalyticsEvent.buildParams(adManager, ad, null))
    // The event name and metric raw value are added on top of the common ad parameters.
    data["event"] = event.toStringValue()
    data["metricType"] = metric.rawValue
    // Nothing is dispatched when SdkContext.analyticsDispatcher is null.
    val analyticsEvent = AnalyticsEvent(
        "trigger-vast-event",
        "ADREP",
        AnalyticsCollector.Level.INFO,
        data,
        adManager.analyticsLifecycle?.customData?.params
    )
    SdkContext.analyticsDispatcher?.dispatch(analyticsEvent)
  }

  private fun reportTrackingEvent(
    adManager: AdManager2,
    ad: AdData2,
    event: String?
  ) {
    val data = mutableMapOf<String, Any>()
    data.putAll(AnalyticsEvent.buildParams(adManager, ad, null))
    // The event key is left out when the tracking has no event name.
    event?.let { data["event"] = it }
    val analyticsEvent = AnalyticsEvent(
        "fire-tracking",
        "ADREP",
        AnalyticsCollector.Level.INFO,
        data,
        adManager.analyticsLifecycle?.customData?.params
    )
    SdkContext.analyticsDispatcher?.dispatch(analyticsEvent)
  }
}
