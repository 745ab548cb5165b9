package com.obleno.obfuscated.modules2

import com.ad.core.adBaseManager.AdEvent

/** An ad event as the modules receive it, with the manager that sent it. */
class ModuleEvent(
    override val type: AdEvent.Type,
    val adManager: AdManager2,
    override val ad: AdData2? = null,
    override val extraAdData: Map<String, Any>? = null,
    val error: Error? = null
) : AdEvent
