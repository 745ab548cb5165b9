package com.obleno.obfuscated.zcconfig

import com.obleno.core.zc.model.ZCConfig

/** Told by ZcConfigManager after each fetch, with the config now in force. */
interface ConfigListener {
    fun onConfigUpdated(config: ZCConfig, eventType: ConfigUpdateType)
}

/** INITIALIZED after the first fetch, UPDATED after every later one. */
enum class ConfigUpdateType { INITIALIZED, UPDATED }
