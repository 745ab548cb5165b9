/*
 * Holds a VAST NonLinear ad: sizes, scaling flags, a suggested minimum duration as a Double,
 * click-through and click tracking, and resources split into static, iframe and HTML lists as in
 * CompanionVast. Tracking events for non-linear ads sit on Creative.nonLinearTrackingEvents, not
 * here.
 */
package com.ad.core.adFetcher.model

data class NonLinear(
    var id: String? = null,
    var width: Int? = null,
    var height: Int? = null,
    var expandedHeight: Int? = null,
    var expandedWidth: Int? = null,
    var scalable: Boolean? = null,
    var maintainAspectRatio: Boolean? = null,
    var apiFramework: String? = null,
    var minSuggestedDuration: Double? = null,
    var nonLinearClickThrough: String? = null,
    var adParameters: AdParameters? = null,
    var nonLinearClickTrackingList: MutableList<ClickTracking>? = null,
    var staticResources: MutableList<StaticResource>? = null,
    var iFrameResources: MutableList<String>? = null,
    var htmlResources: MutableList<String>? = null,
    var xmlString: String? = null
)
