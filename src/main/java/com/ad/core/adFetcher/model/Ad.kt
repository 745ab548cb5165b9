/*
 * Holds a VAST Ad element: its attributes and either an InLine or a Wrapper body.
 */
package com.ad.core.adFetcher.model

data class Ad(
    var id: String? = null,
    var adType: String? = null,
    var sequence: Int? = null,
    var conditionalAd: Boolean? = null,
    var inLine: InLine? = null,
    var wrapper: Wrapper? = null,
    var xmlString: String? = null
) {
    /**
     * Trims and ignores case, so " Video " gives VIDEO; a null or unknown adType gives null.
     */
    fun adTypeEnumValue(): AdType? = AdType.values().firstOrNull { it.rawValue.equals(adType?.trim(), ignoreCase = true) }

    /** rawValue is the VAST Ad@adType and [ADTYPE] value. */
    enum class AdType(val rawValue: String) {
        AUDIO("audio"),
        VIDEO("video")
    }
}
