/*
 * Holds a Linear's VAST VideoClicks: one click-through, click tracking and custom clicks.
 */
package com.ad.core.adFetcher.model

data class VideoClicks(
    var clickThrough: ClickThrough? = null,
    var clickTrackingList: MutableList<ClickTracking>? = null,
    var customClickList: MutableList<CustomClick>? = null,
    var xmlString: String? = null
)
