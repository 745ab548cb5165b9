/*
 * Holds a VAST UniversalAdId: the id value and its registry.
 */
package com.ad.core.adFetcher.model

data class UniversalAdId(
    var idRegistry: String? = null,
    var value: String? = null,
    var xmlString: String? = null
)
