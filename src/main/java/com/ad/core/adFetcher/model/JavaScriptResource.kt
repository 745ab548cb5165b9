/*
 * Holds a VAST JavaScriptResource: the verification script, its framework and the browserOptional
 * flag.
 */
package com.ad.core.adFetcher.model

data class JavaScriptResource(
    var apiFramework: String? = null,
    var browserOptional: Boolean? = null,
    var value: String? = null,
    var xmlString: String? = null
)
