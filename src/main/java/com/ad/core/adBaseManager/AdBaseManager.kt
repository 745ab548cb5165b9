package com.ad.core.adBaseManager

import com.ad.core.analytics.AnalyticsCustomData

/** Plays a list of ads: an ad pod from a VAST response, or the ads of a stream's ad break. */
interface AdBaseManager {
    val ads: List<AdData>
    val currentTime: Double
    var analyticsCustomData: AnalyticsCustomData?
    fun setAdapter(adapter: AdBaseManagerAdapter)
    fun setListener(listener: AdBaseManagerListener)
    fun skipAd()
}
