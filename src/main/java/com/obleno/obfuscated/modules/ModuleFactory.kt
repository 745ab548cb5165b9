/*
 * Resolves the config for an AdModule: the entry stored under its name in ZcConfigManager's
 * modules map if it is a ModuleConfig, otherwise a new instance of configClass, or null if
 * creating that instance throws.
 */
package com.obleno.obfuscated.modules

import com.obleno.obfuscated.modules2.AdModule
import com.obleno.obfuscated.modules2.ModuleConfig
import com.obleno.obfuscated.zcconfig.ZcConfigManager
import kotlin.reflect.full.createInstance

object ModuleFactory : (AdModule) -> ModuleConfig? {

    override fun invoke(module: AdModule): ModuleConfig? {
        val moduleConfig = ZcConfigManager.config.modules[module.name] as? ModuleConfig
        return moduleConfig ?: try {
            module.configClass.createInstance()
        } catch (error: Exception) {
            null
        }
    }
}
