package com.obleno.interactivead.internal.detection

import com.obleno.interactivead.internal.model.MethodTypeData
import com.obleno.obfuscated.interactive2.InteractiveAdEvent

/** Watches for the user's answer to an interactive ad: a shake, a keyword, a double tap, a button. */
interface Detector {
    val methodTypeData: MethodTypeData

    /** Told of the detector's lifecycle, its detections and its tracking events. */
    interface Listener {
        fun reportDetectorStarted(detector: Detector)

        fun reportDetectorPaused(detector: Detector)

        fun reportDetectorStopped(detector: Detector)

        fun reportDetectorResumed(detector: Detector)

        /** [actionId] picks the action: 0 for the event's own, else a button's or keyword's id. */
        fun onDetection(detector: Detector, actionId: Int)

        fun onDetectorTrackingEvent(detector: Detector, trackingKey: InteractiveAdEvent, extra: Map<String, String>?)
    }

    /** The detection method's id; its JSON spelling ([value]) is the constant's name, e.g. "TAP_TAP". */
    enum class DetectionId {
        SHAKE,
        IN_APP_NOTIFICATION,
        SPEECH,
        TAP_TAP,
        NONE;

        val value: String get() = name
    }
}
