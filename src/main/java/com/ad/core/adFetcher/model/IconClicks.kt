/*
 * Holds VAST IconClicks: the icon's click-through URL and its click tracking.
 */
package com.ad.core.adFetcher.model

data class IconClicks(
    var iconClickTrackingList: MutableList<IconClickTracking>? = null,
    var iconClickThrough: String? = null,
    var xmlString: String? = null
)
