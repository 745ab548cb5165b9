/*
 * Holds a VAST InLine ad body. impressions and creatives default to empty mutable lists rather
 * than null, so callers can add to them without a null check; every other list is null by default.
 */
package com.ad.core.adFetcher.model

data class InLine(
    var adSystem: AdSystem? = null,
    var adTitle: String? = null,
    var adServingId: String? = null,
    var description: String? = null,
    var advertiser: Advertiser? = null,
    var categories: MutableList<Category>? = null,
    var expires: Int? = null,
    var pricing: Pricing? = null,
    var survey: Survey? = null,
    var viewableImpression: ViewableImpression? = null,
    var impressions: MutableList<Impression> = mutableListOf(),
    var creatives: MutableList<Creative> = mutableListOf(),
    var errors: MutableList<String>? = null,
    var adVerifications: MutableList<Verification>? = null,
    var extensions: MutableList<VastExtension>? = null,
    var xmlString: String? = null
)
