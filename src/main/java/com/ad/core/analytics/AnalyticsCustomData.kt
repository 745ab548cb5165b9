package com.ad.core.analytics

/**
 * Contains custom parameters to be added to the analytics reports.
 *
 * @param params Map of custom parameter names to their values.
 */
data class AnalyticsCustomData(
    val params: Map<String, Any>?
)
