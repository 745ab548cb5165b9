/*
 * Holds a VAST ExecutableResource: verification code with its framework and type.
 */
package com.ad.core.adFetcher.model

data class ExecutableResource(
    var apiFramework: String? = null,
    var type: String? = null,
    var value: String? = null,
    var xmlString: String? = null
)
