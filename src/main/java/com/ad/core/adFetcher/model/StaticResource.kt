/*
 * Holds a VAST StaticResource: the resource with its creativeType MIME type.
 */
package com.ad.core.adFetcher.model

data class StaticResource(
    var creativeType: String? = null,
    var value: String? = null,
    var xmlString: String? = null
)
