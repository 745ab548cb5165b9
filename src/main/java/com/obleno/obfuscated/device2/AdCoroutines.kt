package com.obleno.obfuscated.device2

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Runs player callbacks on the main thread, in the order they are launched. A failing block does
 * not cancel the others.
 */
internal object AdCoroutines {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun launch(block: suspend CoroutineScope.() -> Unit): Job = scope.launch(block = block)

    /** When strict, an unexpected state throws instead of being logged. */
    object StrictMode {
        @Volatile
        var isStrict = false
    }
}
