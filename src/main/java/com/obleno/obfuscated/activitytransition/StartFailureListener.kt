/*
 * Passes a failed activity-transition request to each manager listener that has not been
 * collected, calling onStartFailed with the Play services exception.
 */
package com.obleno.obfuscated.activitytransition

import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.tasks.OnFailureListener

internal class StartFailureListener(
    private val manager: ActivityTransitionManager,
    request: ActivityTransitionRequest
) :
    OnFailureListener {
    override fun onFailure(exception: Exception) {
        manager.listeners.forEach {
            it.get()?.onStartFailed(exception)
        }
    }
}
