package com.obleno.obfuscated.modules2

/** A module's config; its class has a no-argument constructor giving the defaults. */
interface ModuleConfig {
    val enabled: Boolean
}
