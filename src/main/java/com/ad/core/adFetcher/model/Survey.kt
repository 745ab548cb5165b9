/*
 * Holds a VAST Survey: the survey value and its type.
 */
package com.ad.core.adFetcher.model

data class Survey(
    var type: String? = null,
    var value: String? = null,
    var xmlString: String? = null
)
