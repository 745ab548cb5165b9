/*
 * Calls onStopFailed on each manager listener still reachable when removing activity-transition
 * updates fails.
 */
package com.obleno.obfuscated.activitytransition

import com.google.android.gms.tasks.OnFailureListener

internal class StopFailureListener(private val manager: ActivityTransitionManager) : OnFailureListener {
    override fun onFailure(exception: Exception) {
        manager.listeners.forEach {
            it.get()?.onStopFailed(exception)
        }
    }
}
