package com.obleno.interactivead.config

import com.obleno.obfuscated.modules2.ModuleConfig

/** The interactive module's config, the remote config's `modules.interactiveAd`; maxMicOpen in seconds. */
data class ConfigInteractiveAd(
    override val enabled: Boolean = false,
    val enableAWSTranscriber: Boolean = false,
    val maxMicOpen: Double = 10.0,
    val ignoreSilenceDuration: Boolean = false
) : ModuleConfig
