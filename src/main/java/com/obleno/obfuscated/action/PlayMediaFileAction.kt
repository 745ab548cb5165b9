package com.obleno.obfuscated.action

import com.obleno.interactivead.InteractivityEvent
import com.obleno.interactivead.internal.action.Action
import com.obleno.interactivead.internal.model.ActionTypeData
import com.obleno.interactivead.internal.model.PlayMediaFileParams
import com.obleno.obfuscated.interactive2.InteractiveAdEvent
import java.lang.ref.WeakReference

/** Extends the ad: the controller adds a PlayMediaFileAd with the params' media file after the current ad. */
internal class PlayMediaFileAction(val actionTypeData: ActionTypeData) : Action {
    private var listener: WeakReference<Action.Listener>? = null

    override fun perform() {
        val l = listener?.get() ?: return
        if ((actionTypeData.params as? PlayMediaFileParams)?.mediaFile.isNullOrEmpty()) {
            l.onActionTrackingEvent(this, InteractiveAdEvent.ERROR)
        } else {
            l.onInteractivityEvent(this, InteractivityEvent.EXTEND_AD)
            l.onActionTrackingEvent(this, InteractiveAdEvent.EXTENDED)
        }
        l.reportActionFinished(this)
    }

    override fun setListener(listener: WeakReference<Action.Listener>?) {
        this.listener = listener
    }

    override fun getActionData(): ActionTypeData = actionTypeData
}
