/*
 * Skips the ad by sending the listener, in this fixed order, the SKIP tracking event,
 * AD_WILL_BE_SKIPPED, SKIP_AD, then reportActionFinished. With no listener set, or once the weakly
 * held listener is gone, perform does nothing.
 */
package com.obleno.obfuscated.action

import com.obleno.interactivead.InteractivityEvent
import com.obleno.interactivead.internal.action.Action
import com.obleno.interactivead.internal.model.ActionTypeData
import com.obleno.obfuscated.interactive2.InteractiveAdEvent
import java.lang.ref.WeakReference

/** Skips the ad: the app hears AD_WILL_BE_SKIPPED, then the controller skips it and sends SKIP_AD. */
internal class SkipAction(private val actionTypeData: ActionTypeData) : Action {
    private var listener: WeakReference<Action.Listener>? = null

    override fun perform() {
        // The listener is read once, so all four calls reach the same object.
        val l = listener?.get() ?: return
        l.onActionTrackingEvent(this, InteractiveAdEvent.SKIP)
        l.onInteractivityEvent(this, InteractivityEvent.AD_WILL_BE_SKIPPED)
        l.onInteractivityEvent(this, InteractivityEvent.SKIP_AD)
        l.reportActionFinished(this)
    }

    override fun setListener(listener: WeakReference<Action.Listener>?) {
        this.listener = listener
    }

    override fun getActionData(): ActionTypeData = actionTypeData
}
