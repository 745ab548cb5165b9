/*
 * Holds VAST AdSystem: the ad server's name and its version attribute.
 */
package com.ad.core.adFetcher.model

data class AdSystem(
    var version: String? = null,
    var value: String? = null,
    var xmlString: String? = null
)
