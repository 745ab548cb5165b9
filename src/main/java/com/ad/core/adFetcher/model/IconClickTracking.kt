/*
 * Holds a VAST IconClickTracking: a URL requested when the icon is clicked.
 */
package com.ad.core.adFetcher.model

data class IconClickTracking(
    var id: String? = null,
    var value: String? = null,
    var xmlString: String? = null
)
