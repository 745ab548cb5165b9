/*
 * Opens the URL carried in the action's browse parameters in an external viewer by starting an
 * ACTION_VIEW intent from the application context. A weakly held listener gets STARTED or ERROR,
 * and then, in a finally block, the finished report, so that report still goes out if starting the
 * activity throws.
 */
package com.obleno.obfuscated.action

import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.util.Patterns
import com.obleno.interactivead.internal.action.Action
import com.obleno.interactivead.internal.model.ActionTypeData
import com.obleno.interactivead.internal.model.BrowseParams
import com.obleno.obfuscated.context.SdkContext
import com.obleno.obfuscated.interactive2.InteractiveAdEvent
import com.obleno.obfuscated.macros.actionTrackEvent
import java.lang.ref.WeakReference

internal class BrowseAction constructor(private val actionData: ActionTypeData) : Action {
    private var listener: WeakReference<Action.Listener>? = null

    override fun perform() {
        try {
            val data = actionData.params as? BrowseParams

            // A wrong params type, an empty URL, or text that fails the platform web-URL pattern
            // all go to the ERROR branch.
            if (data != null && !TextUtils.isEmpty(data.url) &&
                Patterns.WEB_URL.matcher(data.url).matches()
            ) {
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    // NEW_TASK is required because the start comes from the application context,
                    // not from an activity.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    setData(Uri.parse(data.url))
                }

                SdkContext.appContext?.startActivity(intent)

                // With no listener, or one already collected, no event is sent, and the finally
                // block finds no listener either.
                val l = listener?.get() ?: return
                l.actionTrackEvent(this, InteractiveAdEvent.STARTED)
            } else {
                val l = listener?.get() ?: return
                l.actionTrackEvent(this, InteractiveAdEvent.ERROR)
            }
        } finally {
            listener?.get()?.let {
                it.reportActionFinished(this)
            }
        }
    }

    override fun setListener(listenerRef: WeakReference<Action.Listener>?) {
        listener = listenerRef
    }

    override fun getActionData(): ActionTypeData {
        return actionData
    }
}
