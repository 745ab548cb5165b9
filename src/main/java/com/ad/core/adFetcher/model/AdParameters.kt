/*
 * Holds VAST AdParameters: the value and whether it is XML-encoded.
 */
package com.ad.core.adFetcher.model

data class AdParameters(
    var xmlEncoded: Boolean? = null,
    var value: String? = null,
    var xmlString: String? = null
)
