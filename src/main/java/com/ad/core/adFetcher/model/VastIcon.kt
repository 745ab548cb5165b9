/*
 * Holds a VAST Icon: program, size, raw position strings, duration, raw offset, view tracking
 * URLs, icon clicks, and static, iframe or HTML resources.
 */
package com.ad.core.adFetcher.model

data class VastIcon(
    var program: String? = null,
    var width: Int? = null,
    var height: Int? = null,
    var xPosition: String? = null,
    var yPosition: String? = null,
    var duration: Double? = null,
    var offset: String? = null,
    var apiFramework: String? = null,
    var pxratio: java.math.BigDecimal? = null,
    var iconViewTrackingList: MutableList<String>? = null,
    var iFrameResources: MutableList<String>? = null,
    var staticResources: MutableList<StaticResource>? = null,
    var iconClicks: IconClicks? = null,
    var htmlResources: MutableList<String>? = null,
    var xmlString: String? = null
)
