package com.obleno.obfuscated.modules2

import kotlin.reflect.KClass

/** An optional module, started with its config from the remote config. */
interface AdModule {
    val name: String
    val configClass: KClass<out ModuleConfig>
    fun activate(config: ModuleConfig?, completion: (() -> Unit)?)
    fun deactivate()
    fun validateConfig(config: Any): ModuleConfig
}
