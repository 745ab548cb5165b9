/*
 * Subscribes to Play services activity-transition updates and buffers the transitions it receives.
 * start() reads the cap from config, makes a fresh token and a broadcast PendingIntent carrying
 * it, and, only if the activity-recognition permission holds, requests updates and registers
 * TransitionReceiver; stop() undoes both and empties the buffer. TransitionReceiver shares state
 * with this class: it checks transitionToken and appends to activityData, which takeLastActivities
 * drains. Start and stop outcomes go to task listeners built with this manager, which notify the
 * weakly held listeners.
 */
package com.obleno.obfuscated.activitytransition

import android.Manifest
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.ad.core.analytics.AnalyticsCollector
import com.ad.core.analytics.AnalyticsEvent
import com.obleno.datacollector.internal.model.ActivityData
import com.obleno.obfuscated.context.SdkContext
import com.obleno.obfuscated.device2.PermissionManager
import com.obleno.core.zc.model.ZCConfigMotionActivity
import com.obleno.obfuscated.zcconfig.ZcConfigManager
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.DetectedActivity
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * maxActivities starts from the config's default (reading the config itself here would load it before
 * the modules are registered) and is read again from the config on every start().
 */
internal class ActivityTransitionManager(
    listener: Listener? = null,
    var maxActivities: Int = ZCConfigMotionActivity().maxNumberOfActivities
)  {
    /**
     * TransitionReceiver appends one entry per transition event; takeLastActivities trims it and
     * stop clears it.
     */
    val activityData: MutableList<ActivityData> = ArrayList()
    var receiver: BroadcastReceiver = TransitionReceiver(this)
    private val transitions: MutableList<ActivityTransition> = ArrayList()
    /**
     * Weak references let listeners be garbage-collected while still added. The copy-on-write list
     * lets addListener remove entries during its own loop, and lets task callbacks iterate while
     * listeners are being added.
     */
    var listeners = CopyOnWriteArrayList<WeakReference<Listener>>()
    /**
     * Set on every start, whether or not permission is granted, and read by stop to remove the
     * updates; null after stop.
     */
    var pendingIntent: PendingIntent? = null
    /**
     * TransitionReceiver ignores any broadcast whose token extra differs from this, so events
     * carrying an earlier start's token are dropped.
     */
    var transitionToken: String? = null
    private val isApi29Plus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    internal interface Listener {
        fun onStarted()
        fun onStopped()
        fun onStartFailed(exception: Exception)
        fun onStopFailed(exception: Exception)
    }

    /**
     * ENTER and EXIT for each of STILL, WALKING, RUNNING, ON_BICYCLE and IN_VEHICLE gives ten
     * transitions, the same five types that activityMask encodes.
     */
    init {
        listener?.let { addListener(it) }
        transitions.add(ActivityTransition.Builder().setActivityType(DetectedActivity.STILL).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER).build())
        transitions.add(ActivityTransition.Builder().setActivityType(DetectedActivity.STILL).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT).build())
        transitions.add(ActivityTransition.Builder().setActivityType(DetectedActivity.WALKING).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER).build())
        transitions.add(ActivityTransition.Builder().setActivityType(DetectedActivity.WALKING).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT).build())
        transitions.add(ActivityTransition.Builder().setActivityType(DetectedActivity.RUNNING).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER).build())
        transitions.add(ActivityTransition.Builder().setActivityType(DetectedActivity.RUNNING).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT).build())
        transitions.add(ActivityTransition.Builder().setActivityType(DetectedActivity.ON_BICYCLE).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER).build())
        transitions.add(ActivityTransition.Builder().setActivityType(DetectedActivity.ON_BICYCLE).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT).build())
        transitions.add(ActivityTransition.Builder().setActivityType(DetectedActivity.IN_VEHICLE).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER).build())
        transitions.add(ActivityTransition.Builder().setActivityType(DetectedActivity.IN_VEHICLE).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT).build())
    }

    /**
     * Matching uses equals, so adding the same listener twice leaves one entry; cleared references
     * are pruned first so they are never compared.
     */
    internal fun addListener(listener: Listener) {
        // first remove any invalid references (from GC)
        for (listenerRef in listeners) {
            listenerRef.get() ?: listeners.remove(listenerRef)
        }
        // then check if it already exists, if not add it with a weak ref
        for (listenerRef in listeners) {
            if (listenerRef.get() == listener) return
        }
        listeners.add(WeakReference(listener))
    }

    /**
     * If the app context is null, only maxActivities is updated; nothing is requested or
     * registered.
     */
    fun start() {
        maxActivities = ZcConfigManager.config.general.motionActivity.maxNumberOfActivities

        val ctx = SdkContext.appContext ?: return
        val receiverName = "com.obleno.datacollector.TRANSITIONS_RECEIVER_ACTION"
        val token = UUID.randomUUID().toString()
        transitionToken = token
        val intent = Intent(receiverName)
        intent.setPackage(ctx.packageName)
        intent.putExtra("com.obleno.datacollector.TRANSITIONS_RECEIVER_TOKEN", token)
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with request code
        // 123, so the new token takes effect. It is mutable so that Play services can add the
        // transition result to it (required from API 31 on).
        pendingIntent = PendingIntent.getBroadcast(ctx, 123, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)

        val permissionContext = SdkContext.appContext
        // A null context counts as not authorised and leads to reportNotAuthorised.
        val authorised = when {
            permissionContext == null -> false
            // On API 29+ this is a runtime permission check. Below that, only
            // PermissionManager.isPermissionEnabled is consulted for the Play services permission.
            isApi29Plus -> PackageManager.PERMISSION_GRANTED == PermissionManager.checkPermissionCompat(permissionContext, Manifest.permission.ACTIVITY_RECOGNITION)
            else -> PermissionManager.isPermissionEnabled("com.google.android.gms.permission.ACTIVITY_RECOGNITION")
        }

        if (authorised) {
            // The started event is dispatched before Play services answers, so it records only
            // that permission held; the request's own outcome goes to the task listeners below.
            reportStarted()
            val request = ActivityTransitionRequest(transitions)
            val clientContext = SdkContext.appContext
            if (clientContext != null) {
                val client = ActivityRecognition.getClient(clientContext)
                client.requestActivityTransitionUpdates(request, pendingIntent!!).apply {
                    addOnSuccessListener(StartSuccessListener(this@ActivityTransitionManager, request))
                    addOnFailureListener(StartFailureListener(this@ActivityTransitionManager, request))
                }
            }
            // The receiver is registered only on the authorised path. It is exported for the
            // broadcasts of Play services (API 34 on requires saying so); the token guards it.
            ContextCompat.registerReceiver(ctx, receiver, IntentFilter(receiverName), ContextCompat.RECEIVER_EXPORTED)
        } else {
            // On this path pendingIntent and transitionToken stay set, so a later stop still asks
            // Play services to remove updates for that PendingIntent, and its unregisterReceiver
            // call throws and is swallowed.
            reportNotAuthorised()
        }
    }

    /**
     * Unregisters first so no further broadcasts append to activityData, then requests removal of
     * the updates asynchronously; the outcome arrives only through the task listeners.
     */
    fun stop() {
        // failures to unregister the receiver are ignored
        try { SdkContext.appContext?.unregisterReceiver(receiver) } catch (ignored: Exception) {}

        // Captured in a local because pendingIntent is nulled below; the removal request uses this
        // copy.
        val pi = pendingIntent
        if (pi != null) SdkContext.appContext?.let {
            ActivityRecognition.getClient(it).removeActivityTransitionUpdates(pi)
                .addOnSuccessListener(StopSuccessListener(this@ActivityTransitionManager))
                .addOnFailureListener(StopFailureListener(this@ActivityTransitionManager))
        }

        pendingIntent = null
        // Cleared so that events from before stop are never returned by takeLastActivities.
        activityData.clear()
    }

    // Returns mask in the format of "STILL, RUNNING, WALKING, ON_BICYCLE, IN_VEHICLE"
    fun activityMask(type: Int): String {
        // Each position is one flag, in the order given in the comment above. WALKING gives
        // "00100" and IN_VEHICLE gives "00001"; any type not listed keeps "00000".
        val strBuilder = StringBuilder("00000")
        when (type) {
            DetectedActivity.IN_VEHICLE -> strBuilder.setCharAt(4, '1')
            DetectedActivity.ON_BICYCLE -> strBuilder.setCharAt(3, '1')
            DetectedActivity.WALKING -> strBuilder.setCharAt(2, '1')
            DetectedActivity.RUNNING -> strBuilder.setCharAt(1, '1')
            DetectedActivity.STILL -> strBuilder.setCharAt(0, '1')
        }
        return strBuilder.toString()
    }

    /**
     * Returns up to maxActivities of the newest entries, then removes every entry equal to any but
     * the last. This normally leaves only the last entry, which the next call returns again: with
     * five entries and maxActivities 3, it returns entries three to five and keeps entry five. A
     * negative maxActivities makes takeLast throw IllegalArgumentException.
     */
    fun takeLastActivities(): List<ActivityData> {
        val result = activityData.takeLast(maxActivities)
        activityData.removeAll(activityData.dropLast(1))
        return result
    }

    companion object {
        /**
         * Any value other than ENTER or EXIT maps to "UNKNOWN".
         */
        fun transitionName(transition: Int): String {
            return when (transition) {
                ActivityTransition.ACTIVITY_TRANSITION_ENTER -> "ENTER"
                ActivityTransition.ACTIVITY_TRANSITION_EXIT -> "EXIT"
                else -> "UNKNOWN"
            }
        }
    }

    /**
     * Nothing is dispatched when the analytics dispatcher is null.
     */
    fun reportStarted() {
        SdkContext.analyticsDispatcher?.dispatch(
            AnalyticsEvent(
                id = "start-motion-activity-ok",
                category = "INTEGRATION",
                level =  AnalyticsCollector.Level.INFO,
                params = mapOf()
            )
        )
    }

    fun reportNotAuthorised() {
        // Dispatched at ERROR level from start when the permission check fails; skipped if the
        // analytics dispatcher is null.
        SdkContext.analyticsDispatcher?.dispatch(
            AnalyticsEvent(
                id = "motion-activity-not-authorised",
                category = "INTEGRATION",
                level =  AnalyticsCollector.Level.ERROR,
                params = mapOf()
            )
        )
    }
}
