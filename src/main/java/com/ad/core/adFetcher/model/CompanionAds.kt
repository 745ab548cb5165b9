package com.ad.core.adFetcher.model

data class CompanionAds(
    /** Raw attribute: "all", "any" or "none". */
    var required: String? = null,
    var companionList: MutableList<CompanionVast>? = null,
    var xmlString: String? = null
)
