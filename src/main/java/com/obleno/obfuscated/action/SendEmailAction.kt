/*
 * Opens the mail app with a mailto SENDTO intent built from the action's SendEmailParams, started
 * from the app context. The listener is held by weak reference and must be set before perform for
 * any event to be heard. perform reports ERROR when the params are another type, the mail string
 * is null or empty, there is no app context, or starting the activity throws. It reports PRESENTED
 * once startActivity returns. In every case, including the early return, the finally block calls
 * reportActionFinished last.
 */
package com.obleno.obfuscated.action

import android.content.Intent
import android.net.Uri
import com.obleno.interactivead.internal.action.Action
import com.obleno.interactivead.internal.model.ActionTypeData
import com.obleno.interactivead.internal.model.SendEmailParams
import com.obleno.obfuscated.context.SdkContext
import com.obleno.obfuscated.interactive2.InteractiveAdEvent
import java.lang.ref.WeakReference

/** Opens the mail app with the recipients, subject and body filled in; the user sends it. */
internal class SendEmailAction(private val actionTypeData: ActionTypeData) : Action {
    private var listener: WeakReference<Action.Listener>? = null

    override fun perform() {
        try {
            val params = actionTypeData.params as? SendEmailParams
            val mail = params?.mail
            val context = SdkContext.appContext
            if (context == null || params == null || mail.isNullOrEmpty()) {
                listener?.get()?.onActionTrackingEvent(this, InteractiveAdEvent.ERROR)
                return
            }
            // The recipients are split on commas and trimmed, so "a , b" becomes the two entries
            // "a" and "b". FLAG_ACTIVITY_NEW_TASK is needed because an application context is not
            // an activity.
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(Intent.EXTRA_EMAIL, mail.split(",").map { it.trim() }.toTypedArray())
                .putExtra(Intent.EXTRA_SUBJECT, params.subject)
                .putExtra(Intent.EXTRA_TEXT, params.body)
            context.startActivity(intent)
            listener?.get()?.onActionTrackingEvent(this, InteractiveAdEvent.PRESENTED)
        } catch (e: Exception) {
            listener?.get()?.onActionTrackingEvent(this, InteractiveAdEvent.ERROR)
        } finally {
            listener?.get()?.reportActionFinished(this)
        }
    }

    override fun setListener(listener: WeakReference<Action.Listener>?) {
        this.listener = listener
    }

    override fun getActionData(): ActionTypeData = actionTypeData
}
