package com.obleno.obfuscated.addetails

/**
 * The parser fills duration in seconds. hasCompanion is true when the context has a part without
 * "|i:"; companionHtml holds those parts.
 */
internal data class AdDetails(
    val duration: Double,
    val adId: String? = null,
    val czId: String? = null,
    val interactiveUrl: String? = null,
    val oblenoContext: String? = null,
    val hasCompanion: Boolean = false,
    val companionHtml: String? = null
)
