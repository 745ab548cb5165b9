/*
 * Holds a VAST Companion element: its size and expanded size, asset size, slot id, rendering mode,
 * alt text, click-through and click tracking, tracking events and its resources. The resources are
 * kept as separate lists for the HTML, iframe and static kinds, each null by default.
 */
package com.ad.core.adFetcher.model

import java.math.BigDecimal

/**
 * pxRatio is a BigDecimal, so data-class equality also compares its scale: 1.0 and 1.00 differ.
 */
data class CompanionVast(
    var id: String? = null,
    var width: Int? = null,
    var height: Int? = null,
    var expandedHeight: Int? = null,
    var expandedWidth: Int? = null,
    var assetHeight: Int? = null,
    var assetWidth: Int? = null,
    var apiFramework: String? = null,
    var adSlotId: String? = null,
    var pxRatio: BigDecimal? = null,
    var renderingMode: String? = null,
    var adParameters: AdParameters? = null,
    var altText: String? = null,
    var companionClickTracking: MutableList<ClickTracking>? = null,
    var companionClickThrough: String? = null,
    var htmlResources: MutableList<String>? = null,
    var iFrameResources: MutableList<String>? = null,
    var staticResources: MutableList<StaticResource>? = null,
    var trackingEvents: MutableList<Tracking>? = null,
    var xmlString: String? = null
)
