package com.obleno.obfuscated.modules2

/** A part of the SDK that follows the ad events of every manager, through ModuleAdBridge. */
interface AdEventListener {
    fun onModuleEvent(event: ModuleEvent)
    fun attach(adManager: AdManager2)
}
