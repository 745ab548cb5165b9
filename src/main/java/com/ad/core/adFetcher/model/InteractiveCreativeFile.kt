/*
 * Holds a VAST InteractiveCreativeFile of MediaFiles: its type, framework, variable-duration flag
 * and value.
 */
package com.ad.core.adFetcher.model

data class InteractiveCreativeFile(
    var type: String? = null,
    var apiFramework: String? = null,
    var variableDuration: Boolean? = null,
    var value: String? = null,
    var xmlString: String? = null
)
