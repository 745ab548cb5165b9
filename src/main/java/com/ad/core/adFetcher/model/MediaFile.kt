/*
 * Holds one VAST MediaFile. type and value are non-null and default to empty strings, so an absent
 * MIME type or URL reads as empty rather than null; the numeric attributes are Ints, null by
 * default.
 */
package com.ad.core.adFetcher.model

data class MediaFile(
    var id: String? = null,
    var delivery: String? = null,
    /** MIME type. */
    var type: String = "",
    var width: Int? = null,
    var height: Int? = null,
    var codec: String? = null,
    var bitrate: Int? = null,
    var minBitrate: Int? = null,
    var maxBitrate: Int? = null,
    var scalable: Boolean? = null,
    var maintainAspectRatio: Boolean? = null,
    var apiFramework: String? = null,
    var fileSize: Int? = null,
    var mediaType: String? = null,
    /** The media URL. */
    var value: String = "",
    var xmlString: String? = null
)
