/*
 * Places a phone call for an ad action, either dialing directly with CALL_PHONE or opening the
 * dialer with the number filled in. For a direct call with READ_PHONE_STATE granted, the action
 * registers itself for call-state callbacks. It then reports STARTED when the line goes off-hook,
 * and STOPPED plus finished when the line returns to idle. Without call-state tracking, perform
 * reports the outcome and the finish itself. The dialer fallback, used when the call permission is
 * missing, reports FALLBACK, then DIALED or ERROR. Every event goes to a weakly held listener.
 */
package com.obleno.obfuscated.action

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Patterns
import com.obleno.interactivead.internal.action.Action
import com.obleno.interactivead.internal.model.ActionTypeData
import com.obleno.interactivead.internal.model.CallParams
import com.obleno.obfuscated.context.SdkContext
import com.obleno.obfuscated.device2.PermissionManager
import com.obleno.obfuscated.interactive2.InteractiveAdEvent
import com.obleno.obfuscated.macros.actionTrackEvent
import java.lang.ref.WeakReference

/**
 * Extending PhoneStateListener lets the action register itself with the TelephonyManager for
 * call-state callbacks.
 */
internal class CallAction constructor(private val actionData: ActionTypeData) : PhoneStateListener(), Action {
    private var listener: WeakReference<Action.Listener>? = null
    private var telephonyManager: TelephonyManager? = null
    /**
     * These flags make STARTED and STOPPED each fire at most once per call, and only in the order
     * off-hook then idle.
     */
    private var callStarted = false
    private var callFinished = false

    override fun perform() {
        // True means perform itself must send the finished report; it becomes false once
        // call-state tracking or an error path takes that job over.
        var cleanupCallState = true
        val data = actionData.params as? CallParams

        // A null params object or a number that fails the platform phone pattern goes straight to
        // reportError, which also reports finished.
        if (data != null && Patterns.PHONE.matcher(data.number).matches()) {
            if (data.directCall) {
                val context = SdkContext.appContext

                // With no application context nothing is launched, and cleanupCallState stays
                // true, so only the finished report below is sent.
                if (context != null) {
                    val callPerm = PermissionManager.checkPermissionCompat(
                        context,
                        Manifest.permission.CALL_PHONE
                    )
                    val phoneStatePerm = PermissionManager.checkPermissionCompat(
                        context,
                        Manifest.permission.READ_PHONE_STATE
                    )

                    if (phoneStatePerm == PackageManager.PERMISSION_GRANTED) {
                        telephonyManager =
                            context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                        telephonyManager?.listen(this, LISTEN_CALL_STATE)
                        // The end of the action is reported from onCallStateChanged once the call is over
                        cleanupCallState = false
                    }

                    if (callPerm == PackageManager.PERMISSION_GRANTED) {
                        try {
                            val intent = Intent(Intent.ACTION_CALL).apply {
                                setData(Uri.parse("tel:" + data.number))
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            }

                            SdkContext.appContext?.startActivity(intent)

                        } catch (sec: SecurityException) {
                            // reportError already reports finished, so clearing cleanupCallState
                            // keeps the check below from reporting it a second time.
                            reportError()
                            cleanupCallState = false
                        } catch (e: Exception) {
                            e.printStackTrace()
                            reportError()
                            cleanupCallState = false
                        }

                        // STARTED is sent here only when call state isn't tracked; when it is
                        // tracked, STARTED comes from the off-hook callback instead.
                        if (cleanupCallState) {
                            listener?.get()?.let {
                                it.actionTrackEvent(this, InteractiveAdEvent.STARTED)
                            }
                        }
                    } else {
                        // Can't dial directly, fall back to dialing number; dialNumber reports the
                        // end, so the call state is no longer tracked.
                        telephonyManager?.listen(this, LISTEN_NONE)
                        listener?.get()?.let {
                            it.actionTrackEvent(this, InteractiveAdEvent.FALLBACK)
                        }

                        dialNumber(data.number)
                    }
                }

                if (cleanupCallState) {
                    listener?.get()?.let {
                        it.reportActionFinished(this)
                    }
                }
            } else {
                dialNumber(data.number)
            }
        } else {
            reportError()
        }
    }

    /**
     * Trace for a tracked call: OFFHOOK sets callStarted and sends STARTED, then IDLE unregisters,
     * sends STOPPED and reports finished. An IDLE that arrives before any OFFHOOK is ignored
     * because callStarted is still false.
     */
    override fun onCallStateChanged(state: Int, incomingNumber: String?) {
        when (state) {
            TelephonyManager.CALL_STATE_OFFHOOK -> {
                if (!callStarted) {
                    callStarted = true
                    val l = listener?.get() ?: return
                    l.actionTrackEvent(this, InteractiveAdEvent.STARTED)
                }
            }
            TelephonyManager.CALL_STATE_IDLE -> {
                if (callStarted && !callFinished) {
                    callFinished = true
                    telephonyManager?.listen(this, LISTEN_NONE)
                    val l = listener?.get() ?: return
                    l.actionTrackEvent(this, InteractiveAdEvent.STOPPED)

                    listener?.get()?.let {
                        it.reportActionFinished(this)
                    }
                }
            }
        }
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in and needs no call permission.
     * The finally block reports the action finished on both the DIALED and the ERROR path.
     */
    private fun dialNumber(number: String) {
        try {
            val intent = Intent(Intent.ACTION_DIAL).apply {
                setData(Uri.parse("tel:$number"))
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }

            SdkContext.appContext?.startActivity(intent)
            val l = listener?.get() ?: return
            l.actionTrackEvent(this, InteractiveAdEvent.DIALED)
        } catch (e: Exception) {
            e.printStackTrace()
            val l = listener?.get() ?: return
            l.actionTrackEvent(this, InteractiveAdEvent.ERROR)
        } finally {
            listener?.get()?.let {
                it.reportActionFinished(this)
            }
        }
    }

    /**
     * Stops call-state callbacks first, so no later state change can send STOPPED or a second
     * finished report.
     */
    private fun reportError() {
        telephonyManager?.listen(this, LISTEN_NONE)
        listener?.get()?.let {
            it.actionTrackEvent(this, InteractiveAdEvent.ERROR)
        }
        listener?.get()?.let {
            it.reportActionFinished(this)
        }
    }

    override fun setListener(listenerRef: WeakReference<Action.Listener>?) {
        listener = listenerRef
    }

    override fun getActionData(): ActionTypeData {
        return actionData
    }
}
