/*
 * Holds VAST MediaFiles: mediaFileList defaults to an empty list, while the mezzanine, interactive
 * and caption lists default to null.
 */
package com.ad.core.adFetcher.model

data class MediaFiles(
    var mediaFileList: MutableList<MediaFile> = mutableListOf(),
    var mezzanineList: MutableList<Mezzanine>? = null,
    var interactiveCreativeFileList: MutableList<InteractiveCreativeFile>? = null,
    var closedCaptionFileList: MutableList<ClosedCaptionFile>? = null,
    var xmlString: String? = null
)
