package com.obleno.omsdk.plugin.config

import com.obleno.obfuscated.modules2.ModuleConfig

/** The "omsdk" module's remote config: the module runs only when it is enabled. */
data class ConfigOmsdkPlugin(override val enabled: Boolean = false) : ModuleConfig
