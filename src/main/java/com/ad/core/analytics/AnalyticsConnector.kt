package com.ad.core.analytics

/** Receives the SDK's analytics events; added to the [AnalyticsCollector]. */
interface AnalyticsConnector {
    fun onLog(analyticsEvent: AnalyticsEvent)
    fun onSend()
}
