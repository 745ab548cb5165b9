package com.ad.core.adFetcher.model

data class BlockedAdCategories(
    var authority: String? = null,
    /** Comma-separated categories, kept whole. */
    var value: String? = null,
    var xmlString: String? = null
)
