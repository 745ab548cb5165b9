/*
 * Defines a contract for starting, querying and stopping a tracker of whether the process is
 * active, with listeners told of each change.
 */
package com.obleno.obfuscated.lifecycle

interface ProcessStateTracker {
    fun addProcessStateListener(listener: ProcessStateListener)
    fun initialize()
    fun isActive(): Boolean
    fun removeProcessStateListener(listener: ProcessStateListener)
    fun cleanup()

    interface ProcessStateListener {
        fun onUpdateProcessState(active: Boolean)
    }
}
