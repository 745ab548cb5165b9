package com.obleno.obfuscated.activitytransition

import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.tasks.OnSuccessListener

internal class StartSuccessListener(
    private val manager: ActivityTransitionManager,
    request: ActivityTransitionRequest
) : OnSuccessListener<Void> {
    /** Tells every listener still alive that the transition updates started. */
    override fun onSuccess(result: Void?) {
        manager.listeners.forEach {
            it.get()?.onStarted()
        }
    }
}
