/*
 * Holds a VAST Mezzanine file's attributes and value; every field is nullable, unlike MediaFile's
 * non-null type and value.
 */
package com.ad.core.adFetcher.model

data class Mezzanine(
    var id: String? = null,
    var delivery: String? = null,
    var type: String? = null,
    var width: Int? = null,
    var height: Int? = null,
    var codec: String? = null,
    var fileSize: Int? = null,
    var mediaType: String? = null,
    var value: String? = null,
    var xmlString: String? = null
)
