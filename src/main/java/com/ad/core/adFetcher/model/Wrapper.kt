/*
 * Holds a VAST Wrapper ad body. vastAdTagUri points to the next VAST document and defaults to an
 * empty string rather than null; its flags, such as followAdditionalWrappers, are nullable
 * Booleans, null by default.
 */
package com.ad.core.adFetcher.model

data class Wrapper(
    var followAdditionalWrappers: Boolean? = null,
    var allowMultipleAds: Boolean? = null,
    var fallbackOnNoAd: Boolean? = null,
    var vastAdTagUri: String = "",
    var adSystem: AdSystem? = null,
    var impressions: MutableList<Impression>? = null,
    var errors: MutableList<String>? = null,
    var blockedAdCategories: MutableList<BlockedAdCategories>? = null,
    var creatives: MutableList<Creative>? = null,
    var extensions: MutableList<VastExtension>? = null,
    var viewableImpression: ViewableImpression? = null,
    var pricing: Pricing? = null,
    var adVerifications: MutableList<Verification>? = null,
    var xmlString: String? = null
)
