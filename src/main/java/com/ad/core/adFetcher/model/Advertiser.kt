/*
 * Holds a VAST Advertiser: the advertiser's name and an optional id.
 */
package com.ad.core.adFetcher.model

data class Advertiser(
    var advertiserId: String? = null,
    var value: String? = null,
    var xmlString: String? = null
)
