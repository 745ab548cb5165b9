/*
 * Holds a VAST Impression; value is non-null and empty by default, and the id is optional.
 */
package com.ad.core.adFetcher.model

data class Impression(
    var impressionId: String? = null,
    /** The impression URL. */
    var value: String = "",
    var xmlString: String? = null
)
