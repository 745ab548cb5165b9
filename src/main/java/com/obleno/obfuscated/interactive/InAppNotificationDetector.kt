/*
 * Shows an in-app notification dialog on the current activity when attached, and passes its
 * display, button and dismiss events to the listening controller. The dialog calls back through a
 * weakly held owner object kept in a field of this detector. Attaching without
 * InAppNotificationParams or without a current activity reports an error and asks the controller
 * to skip the ad. Detaching dismisses the dialog, reports the stop and releases the base detector.
 */
package com.obleno.obfuscated.interactive

import com.obleno.interactivead.internal.model.DetectorParams
import com.obleno.interactivead.internal.model.InAppNotificationParams
import com.obleno.interactivead.internal.model.MethodTypeData
import com.obleno.obfuscated.context.SdkContext
import com.obleno.obfuscated.detection.BaseDetector
import com.obleno.obfuscated.interactive2.InteractiveAdEvent
import com.obleno.obfuscated.interactivity.InteractiveDetectorController
import com.obleno.obfuscated.macros.millisToSeconds
import java.lang.ref.WeakReference

internal class InAppNotificationDetector(
    methodTypeData: MethodTypeData
) : BaseDetector() {
    private val typeData = methodTypeData

    private var dialog: InAppNotificationDialog? = null

    /**
     * Null when the params are not DetectorParams; otherwise the initial inactivity time converted
     * from milliseconds to seconds, which is exposed as duration.
     */
    private var initialInactivitySeconds: Double? =
        (methodTypeData.params as? DetectorParams)?.let { it.initialInactivityTimeInMillis.millisToSeconds() }
    private var elapsedTime: Double = 0.0

    override val duration: Double? get() = initialInactivitySeconds
    override val defaultDuration: Double get() = elapsedTime

    override val methodTypeData: MethodTypeData get() = typeData

    /**
     * The dialog holds its owner only through a WeakReference, so this field keeps the owner alive
     * for as long as the detector exists. A button runs its action (keyed by the button's id) and
     * fires "button1".."button10" by its position.
     */
    private val dialogOwner = object : InAppNotificationDialog.DialogOwner {
        override fun onDisplayed() {
            listener?.get()?.onDetectorTrackingEvent(this@InAppNotificationDetector, InteractiveAdEvent.DISPLAYED, null)
        }

        // index is the button's zero-based position, so index 0 fires the event labelled
        // "button1"; a position with no matching label still reports the detection but sends no
        // tracking event. Nothing happens once the listener has been collected.
        override fun onButtonClicked(index: Int, buttonId: Int) {
            val controller = listener?.get() ?: return
            controller.onDetection(this@InAppNotificationDetector, buttonId)
            InteractiveAdEvent.values().firstOrNull { it.label == "button${index + 1}" }?.let {
                controller.onDetectorTrackingEvent(this@InAppNotificationDetector, it, null)
            }
        }

        override fun onDismissed() {
            listener?.get()?.onDetectorTrackingEvent(this@InAppNotificationDetector, InteractiveAdEvent.DISMISSED, null)
        }
    }

    /**
     * Started is reported as soon as the params type matches, before the activity is checked, so a
     * missing activity leads to both a started report and an error report.
     */
    override fun onAttach() {
        val params = typeData.params as? InAppNotificationParams

        if (params != null) {
            listener?.get()?.reportDetectorStarted(this)

            val activity = SdkContext.currentActivity?.get()
            if (activity != null) {
                // The owner is attached before show() so that the display callback can reach it.
                dialog = InAppNotificationDialog(activity, params).also { dialog ->
                    dialog.ownerRef = WeakReference(dialogOwner)
                }
                dialog?.show()
                return
            }
        }

        // Wrong parameters or no activity to show the dialog on
        val error = Error("Wrong parameter type")
        (listener?.get() as InteractiveDetectorController?)?.run {
            reportDetectorError(error)
            skipAdIfListening()
        }
    }

    /**
     * The dialog field is not cleared, so a later dismiss would act on the same dialog instance.
     */
    override fun onDetach() {
        dialog?.dismiss()
        listener?.get()?.reportDetectorStopped(this)
        super.release()
    }

    override fun onStart() {
        listener?.get()?.reportDetectorPaused(this)
    }

    override fun onStop() {
        listener?.get()?.reportDetectorResumed(this)
    }
}
