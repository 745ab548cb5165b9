package com.obleno.interactivead.internal.action

import android.net.Uri
import com.obleno.interactivead.InteractivityEvent
import com.obleno.interactivead.internal.model.ActionTypeData
import com.obleno.obfuscated.interactive2.InteractiveAdEvent
import java.lang.ref.WeakReference

/** What a detection does: open a page, dial, add a calendar event, skip the ad, ... */
interface Action {
    fun perform()

    fun setListener(listener: WeakReference<Listener>?)

    fun getActionData(): ActionTypeData

    /** Told of the action's tracking events, its end and what it asks of the ad manager. */
    interface Listener {
        fun reportActionFinished(action: Action)

        fun onActionTrackingEvent(action: Action, interactiveTrackingKey: InteractiveAdEvent, extra: Map<String, String>? = null)

        fun shouldOverrideCoupon(couponUri: Uri): Boolean

        fun onInteractivityEvent(action: Action, interactivityEvent: InteractivityEvent)
    }

    /** The action's id; its JSON spelling ([value]) is the constant's name, e.g. "DOWNLOAD_PASS_FILE". */
    enum class ActionId {
        CALL,
        BROWSE,
        NAVIGATE,
        DOWNLOAD_PASS_FILE,
        DOWNLOAD_IMAGE_FILE,
        SEND_EMAIL,
        CALENDAR,
        SKIP,
        PLAY_MEDIA_FILE,
        PERMISSION,
        IN_APP_NOTIFICATION_DISMISS,
        NONE;

        val value: String get() = name
    }
}
