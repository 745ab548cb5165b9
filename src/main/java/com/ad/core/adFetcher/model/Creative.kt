/*
 * Holds a VAST Creative: ids, sequence and universal ad ids, with a Linear, NonLinear entries or
 * CompanionAds as its body; each body is a separate nullable field.
 */
package com.ad.core.adFetcher.model

data class Creative(
    var creativeId: String? = null,
    var adId: String? = null,
    var sequence: Int? = null,
    var apiFramework: String? = null,
    var universalAdIds: MutableList<UniversalAdId>? = null,
    var creativeExtensions: MutableList<CreativeExtension>? = null,
    var linear: Linear? = null,
    var nonLinears: MutableList<NonLinear>? = null,
    var nonLinearTrackingEvents: MutableList<Tracking>? = null,
    var companionAds: CompanionAds? = null,
    var xmlString: String? = null
)
