package com.obleno.obfuscated.activitytransition

import com.google.android.gms.tasks.OnSuccessListener

internal class StopSuccessListener(private val manager: ActivityTransitionManager) : OnSuccessListener<Void> {
    /** Tells every listener still alive that the transition updates stopped. */
    override fun onSuccess(result: Void?) {
        manager.listeners.forEach {
            it.get()?.onStopped()
        }
    }
}
