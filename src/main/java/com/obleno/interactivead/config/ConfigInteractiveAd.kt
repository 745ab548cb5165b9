package com.obleno.interactivead.config

import com.obleno.obfuscated.modules2.ModuleConfig
import com.squareup.moshi.JsonClass

/** The interactive module's config, the remote config's `modules.interactiveAd`; maxMicOpen in seconds. */
@JsonClass(generateAdapter = true)
data class ConfigInteractiveAd(
    override val enabled: Boolean = false,
    val enableAWSTranscriber: Boolean = false,
    val maxMicOpen: Double = 10.0,
    val ignoreSilenceDuration: Boolean = false
) : ModuleConfig
