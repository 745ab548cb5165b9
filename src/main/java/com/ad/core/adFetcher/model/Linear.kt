/*
 * Holds a VAST Linear creative: a raw skip offset, a duration, media files, video clicks, tracking
 * events and icons.
 */
package com.ad.core.adFetcher.model

data class Linear(
    /** Raw attribute: "HH:MM:SS[.mmm]" or "n%". */
    var skipoffset: String? = null,
    /** Seconds. */
    var duration: Double? = null,
    var adParameters: AdParameters? = null,
    var mediaFiles: MediaFiles? = null,
    var videoClicks: VideoClicks? = null,
    var trackingEvents: MutableList<Tracking>? = null,
    var icons: MutableList<VastIcon>? = null,
    var xmlString: String? = null
)
