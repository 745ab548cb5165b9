package com.obleno.omsdk.plugin.config

import com.obleno.obfuscated.modules2.ModuleConfig
import com.squareup.moshi.JsonClass

/** The "omsdk" module's remote config: the module runs only when it is enabled. */
@JsonClass(generateAdapter = true)
data class ConfigOmsdkPlugin(override val enabled: Boolean = false) : ModuleConfig
