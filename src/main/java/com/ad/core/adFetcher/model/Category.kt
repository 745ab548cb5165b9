/*
 * Holds a VAST Category: a category code and its defining authority.
 */
package com.ad.core.adFetcher.model

data class Category(
    var authority: String? = null,
    var value: String? = null,
    var xmlString: String? = null
)
