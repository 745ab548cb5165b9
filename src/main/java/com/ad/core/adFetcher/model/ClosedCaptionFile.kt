/*
 * Holds a VAST ClosedCaptionFile: caption file URL, MIME type and language.
 */
package com.ad.core.adFetcher.model

data class ClosedCaptionFile(
    var type: String? = null,
    var language: String? = null,
    var value: String? = null,
    var xmlString: String? = null
)
