/*
 * Asks the device's calendar app to insert an event built from the action's calendar parameters,
 * using an ACTION_INSERT intent on the events URI. Begin time, end time and title are required,
 * and a recurrence rule is added from the optional frequency and count. Each outcome reaches the
 * weakly held listener as PRESENTED or ERROR. The finished report goes out afterwards from the
 * outer finally block.
 */
package com.obleno.obfuscated.action

import android.content.Intent
import android.provider.CalendarContract
import android.text.TextUtils
import com.obleno.interactivead.internal.action.Action
import com.obleno.interactivead.internal.model.ActionTypeData
import com.obleno.interactivead.internal.model.CalendarParams
import com.obleno.obfuscated.context.SdkContext
import com.obleno.obfuscated.interactive2.InteractiveAdEvent
import com.obleno.obfuscated.macros.actionTrackEvent
import java.lang.ref.WeakReference

internal class CalendarAction (private val actionData: ActionTypeData) : Action {
    private var listener: WeakReference<Action.Listener>? = null

    override fun perform() {
        try {
            // The inner catch turns any failure into an ERROR event, and the outer finally still
            // reports the action finished.
            try {
                val data = actionData.params as? CalendarParams
                val context = SdkContext.appContext

                if (context == null || data == null) {
                    reportError()
                } else if (data.beginTime == null || data.endTime == null || data.title == null) {
                    reportError()
                } else {
                    val intent = Intent(Intent.ACTION_INSERT)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .setData(CalendarContract.Events.CONTENT_URI)
                        .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, data.beginTime)
                        .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, data.endTime)
                        .putExtra(CalendarContract.Events.TITLE, data.title)
                        .putExtra(CalendarContract.Events.DESCRIPTION, data.description)
                        .putExtra(CalendarContract.Events.ALL_DAY, data.allDay)
                        .putExtra(
                            CalendarContract.Events.AVAILABILITY,
                            data.availability
                        )
                        .putExtra(CalendarContract.Events.EVENT_LOCATION, data.eventLocation)
                        .putExtra(Intent.EXTRA_EMAIL, data.mail)



                    // With rFreq "WEEKLY" and rCount 3 the rule reads "FREQ=WEEKLY;COUNT=3"; with
                    // only rFreq it is "FREQ=WEEKLY;"; with neither it stays empty and no RRULE
                    // extra is added.
                    val rrule = StringBuilder()

                    data.rFreq?.let {
                        rrule.append("FREQ=" + it + ";")
                    }
                    data.rCount?.let {
                        rrule.append("COUNT=" + it)
                    }

                    if (!TextUtils.isEmpty(rrule.toString())) {
                        intent.putExtra(CalendarContract.Events.RRULE, rrule.toString())
                    }

                    context.startActivity(intent)

                    // PRESENTED is sent once startActivity returns; with no listener the call
                    // falls to reportError, which itself returns when the listener is gone.
                    listener?.get()?.let {
                        it.actionTrackEvent(this, InteractiveAdEvent.PRESENTED)
                    } ?: reportError()
                }
            } catch (e: Exception) {
                reportError()
            }
        } finally {
            listener?.get()?.let {
                it.reportActionFinished(this)
            }

        }
    }

    /**
     * Sends ERROR only; the finished report is left to the finally block in perform.
     */
    private fun reportError() {
        val l = listener?.get() ?: return
        l.actionTrackEvent(this, InteractiveAdEvent.ERROR)
    }

    override fun setListener(listenerRef: WeakReference<Action.Listener>?) {
        listener = listenerRef
    }

    override fun getActionData(): ActionTypeData {
        return actionData
    }
}
