package com.obleno.obfuscated.zcconfig

import com.obleno.core.zc.model.ZCConfig

/** Told by ZcConfigManager of each config it loads: the first fetch INITIALIZED, later ones UPDATED. */
interface ConfigListener {
    fun onConfigUpdated(config: ZCConfig, eventType: ConfigUpdateType)
}

enum class ConfigUpdateType { INITIALIZED, UPDATED }
