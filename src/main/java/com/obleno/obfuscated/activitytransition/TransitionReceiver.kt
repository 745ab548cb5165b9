/*
 * Receives the activity-transition broadcasts produced by ActivityTransitionManager's
 * PendingIntent and turns each transition event into an ActivityData entry on the manager. A
 * broadcast is accepted only if it has the expected action and a token extra equal to the
 * manager's current transitionToken.
 */
package com.obleno.obfuscated.activitytransition

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import com.obleno.datacollector.internal.model.ActivityData
import com.google.android.gms.location.ActivityTransitionResult
import java.util.Date

internal class TransitionReceiver(private val manager: ActivityTransitionManager) : BroadcastReceiver(){
    override fun onReceive(context: Context?, intent: Intent?) {
        if (!TextUtils.equals(
                "com.obleno.datacollector.TRANSITIONS_RECEIVER_ACTION",
                intent?.action
            )
        ) {
            Log.d("ActivityTransition", "Unsupported action... Returning")
            return
        }

        val expectedToken = manager.transitionToken
        // A null expected token, as before the first start, rejects every broadcast.
        if (expectedToken == null || expectedToken != intent?.getStringExtra("com.obleno.datacollector.TRANSITIONS_RECEIVER_TOKEN")) {
            Log.d("ActivityTransition", "Unknown sender... Returning")
            return
        }

        intent?.let {
            if (ActivityTransitionResult.hasResult(it)) {
                val result = ActivityTransitionResult.extractResult(it)
                // All events of one broadcast share the time of receipt, not each event's own
                // time; for example, an EXIT and ENTER pair delivered together get the same
                // timestamp.
                val now = Date().time
                result?.transitionEvents?.forEach { event ->
                    manager.activityData.add(
                        ActivityData(
                            now,
                            manager.activityMask(event.activityType),
                            ActivityTransitionManager.transitionName(event.transitionType)
                        )
                    )
                }
            }
        }
    }
}
