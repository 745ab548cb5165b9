/*
 * Holds modules keyed by name. register keeps only the first module for each name and returns
 * false for later ones. startEnabledModules activates each module whose config is enabled, and
 * stopAll deactivates all modules and then empties the map.
 */
package com.obleno.obfuscated.modules2

object ModuleRegistry {
    val modules = mutableMapOf<String, AdModule>()

    fun stopAll() {
        synchronized(modules) {
            modules.values.forEach { it.deactivate() }
            modules.clear()
        }
    }

    fun startEnabledModules(configFor: (AdModule)-> ModuleConfig?) {
        modules.values.forEach { module ->
            configFor(module)?.let { config ->
                if (config.enabled) {
                    // Modules with a null config, or with enabled set to false, are left inactive.
                    module.activate(config, null)
                }
            }
        }
    }

    fun register(module: AdModule): Boolean {
        synchronized(modules) {
            if (modules[module.name] == null) {
                modules[module.name] = module
                return true
            }
        }
        return false
    }
}
