/*
 * Detects a tap gesture in two ways: from the phone's accelerometer through TapTapAlgorithm, or
 * from a paired wearable through the Wearable MessageClient. Results go to the listener held by
 * BaseDetector. The algorithm calls back through the ShakeListener methods, where an error string
 * becomes notifyError and a sample batch becomes notifyDetected. The lifecycle methods send start,
 * pause, resume and stop commands to the wearable, tagged with detectorId, while messageListener
 * turns the wearable's replies into the same notify calls. onAttach adds the message listener and
 * sizes the sensor buffers before sampling begins, and a detection or an error ends with a reset.
 */
package com.obleno.obfuscated.taptap

import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Parcel
import com.obleno.interactivead.detection.taptap.TapTapAlgorithm
import com.obleno.interactivead.internal.model.DetectorParams
import com.obleno.interactivead.internal.model.MethodTypeData
import com.obleno.interactivead.internal.model.TapTapParams
import com.obleno.obfuscated.context.SdkContext
import com.obleno.obfuscated.detection.BaseDetector
import com.obleno.obfuscated.interactivity.InteractiveDetectorController
import com.obleno.obfuscated.macros.millisToSeconds
import com.obleno.obfuscated.shakeapi.ShakeDetector
import com.obleno.obfuscated.watch.SpeechConfig
import com.obleno.obfuscated.watch.SpeechResult
import com.obleno.obfuscated.interactive2.InteractiveAdEvent
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.Wearable
import java.lang.ref.WeakReference
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class TapTapDetector(methodTypeData: MethodTypeData) : BaseDetector(), ShakeDetector.ShakeListener {

    // Members
    override val methodTypeData = methodTypeData

    override var duration: Double? = null

    override var defaultDuration: Double = 10.0

    private val algorithm = TapTapAlgorithm(SdkContext.appContext)

    /**
     * Sent in every SpeechConfig and compared with incoming results, so wearable messages meant
     * for other detectors are ignored.
     */
    private var detectorId = "TapTapDetector"

    private val messageListener by lazy {

        MessageClient.OnMessageReceivedListener {
            // Decode the parcel sent by the wearable side
            val result: SpeechResult = Parcel.obtain().apply {
                // The message bytes are unmarshalled into a fresh Parcel, and the position is
                // rewound to 0 so that createFromParcel reads from the start.
                unmarshall(it.data, 0, it.data.size)
                setDataPosition(0)

            }.run {
                SpeechResult
                    .CREATOR
                    .createFromParcel(this)
                    .also { recycle() }
            }

            // Only the two paths below are handled; a message on any other path, or with another
            // detectorName, does nothing.
            if (result.detectorName == detectorId) {
                when (it.path) {
                    "/on-error" -> {
                        // A missing errorMessage falls back to a fixed text, so the error report
                        // always carries a message.
                        notifyError(
                            result.errorMessage ?: "Unknown Error",
                            "aw_0_awz.wsdk" to "1"
                        )
                    }
                    "/did-detect" -> {
                        notifyDetected(
                            0,
                            "aw_0_awz.wsdk" to "1"
                        )
                    }
                }
            }
        }
    }

    // Init
    init {

        // Stays null when params is not a DetectorParams or has no initial inactivity time.
        duration = (methodTypeData.params as? DetectorParams)?.initialInactivityTimeInMillis?.let {
            it.millisToSeconds()
        }

        // Held weakly, so the algorithm does not keep this detector alive.
        algorithm.listener = WeakReference(this)
    }

    // Override
    override fun onShake(detectorAlgorithm: ShakeDetector, e: Any?) {
        (e as? String)?.let {
            // Non-string values are dropped silently, so only string errors reach notifyError.
            notifyError(it,null)
        }
    }
    override fun onShakeSamples(detectorAlgorithm: ShakeDetector, list: List<String>) {
        notifyDetected(0, null)
    }
    // As in SpeechDetector, the callbacks are rotated: onPaused reports started, onResumed paused
    // and onStarted resumed.
    override fun onPaused(detectorAlgorithm: ShakeDetector) {
        listener?.get()?.reportDetectorStarted(this)
    }

    override fun onResumed(detectorAlgorithm: ShakeDetector) {
        listener?.get()?.reportDetectorPaused(this)
    }

    override fun onStarted(detectorAlgorithm: ShakeDetector) {
        listener?.get()?.reportDetectorResumed(this)
    }

    override fun onStopping(detectorAlgorithm: ShakeDetector) {
        listener?.get()?.reportDetectorStopped(this)
    }
    /**
     * Removes the listener first, so wearable replies that arrive after this call no longer
     * trigger notify calls.
     */
    override fun onDetach() {
        SdkContext.appContext?.let { context ->
            Wearable.getMessageClient(
                context
            ).removeListener(messageListener)
        }
        // Sent on a coroutine; if wearableSender is null, nothing is sent.
        GlobalScope.launch {
            wearableSender?.sendMessage(
                "/stop-detector",
                null,
                SpeechConfig(detectorId)
            )
        }
        algorithm.stop()
    }

    /**
     * Here the listener is removed and the wearable is told to pause; through the rotation noted
     * above, onResumed then reports paused.
     */
    override fun onStart() {
        SdkContext.appContext?.let { context ->
            Wearable.getMessageClient(
                context
            ).removeListener(messageListener)
        }
        GlobalScope.launch {
            wearableSender?.sendMessage(
                "/pause-detector",
                null,
                SpeechConfig(detectorId)
            )
        }
        algorithm.listener?.get()?.onResumed(algorithm)
    }

    /**
     * This mirrors onStart: the listener is added back, the wearable resumes, and onStarted
     * reports resumed.
     */
    override fun onStop() {
        SdkContext.appContext?.let { context ->
            Wearable.getMessageClient(
                context
            ).addListener(messageListener)
        }
        GlobalScope.launch {
            wearableSender?.sendMessage(
                "/resume-detector",
                null,
                SpeechConfig(detectorId)
            )
        }
        algorithm.listener?.get()?.onStarted(algorithm)
    }

    override fun onStopped(detectorAlgorithm: ShakeDetector) {
        SdkContext.appContext?.let { context ->
            Wearable.getMessageClient(
                context
            ).removeListener(messageListener)
        }
        // The release comes after the message listener is removed, so no reply can reach a
        // released detector.
        super.release()
    }

    fun notifyDetected(actionId: Int, pair: Pair<String, String>?) {
        // Vibration is on by default and is turned off only when the params are TapTapParams with
        // vibrate set to false.
        val shouldVibrate: Boolean = (methodTypeData.params as? TapTapParams)?.vibrate ?: true
        if (shouldVibrate) {
            BaseDetector.vibrate()
        }
        listener?.get()?.onDetection(this, actionId)

        // The elapsed value is multiplied by 1000 and truncated; for example, 2.5 gives "2500".
        val tapTapTimeOffset = (timer.getElapsed() * 1000).toLong().toString()
        val payload: MutableMap<String, String> = mutableMapOf(
            "tapTapTimeOffset" to tapTapTimeOffset
        )
        pair?.let {
            payload[it.first] = it.second
        }
        listener?.get()?.onDetectorTrackingEvent(this, InteractiveAdEvent.DETECTED, payload)
        // Detaching stops both the sensor and the wearable before the reset, so one detection is
        // reported only once.
        onDetach()
        super.reset()
    }

    fun notifyError(message: String, pair: Pair<String, String>?) {
        // The payload is null when no pair is given, and otherwise holds that single entry.
        val payload: MutableMap<String, String>? = pair?.let {
            mutableMapOf(
                it
            )
        }
        (listener?.get() as InteractiveDetectorController?)?.let {
            it.reportDetectorError(Error(message))
            it.skipAdIfListening()
        }
        listener?.get()?.onDetectorTrackingEvent(this, InteractiveAdEvent.ERROR, payload)
        super.reset()
    }

    override fun onAttach() {
        SdkContext.appContext?.let { context ->
            Wearable.getMessageClient(
                context
            ).addListener(messageListener)
        }

        GlobalScope.launch {
            wearableSender?.sendMessage(
                "/start-detector",
                null,
                SpeechConfig(detectorId)
            )
        }

        // The sensor is set up only on the first attach; a later attach only adds the listener and
        // restarts the wearable.
        if (algorithm.sensor == null) {
            algorithm.sensor = algorithm.sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            val sensor: Sensor = algorithm.sensor
                ?: return algorithm.listener?.get()?.onShake(algorithm, "Accelerometer cannot be initialized") ?: Unit

            // Sensor.minDelay is in microseconds, and it is 0 for sensors that do not stream.
            algorithm.minDelay = sensor.minDelay

            if (algorithm.minDelay == 0) {
                algorithm.listener?.get()?.onShake(algorithm, "Accelerometer cannot be initialized")
            } else {
                // This is one second of samples: for example, a minDelay of 5000 gives 200
                // samples, and a minDelay of 3000 gives 333, which the next step rounds up to 334.
                algorithm.sampleCount = 1000000 / algorithm.minDelay

                if (algorithm.sampleCount % 2 == 1) {
                    algorithm.sampleCount++
                }

                algorithm.sampleIndex = 0
                algorithm.currentState = TapTapAlgorithm.State.INITIALIZED
                algorithm.pendingState = TapTapAlgorithm.State.INITIALIZED

                for (i in 0 until algorithm.samples.size) {
                    // Each channel buffer is reallocated to the new length, so old samples are
                    // discarded.
                    algorithm.samples[i] = DoubleArray(algorithm.sampleCount)
                }

                algorithm.timestamps = LongArray(algorithm.sampleCount)
                algorithm.sensorManager?.registerListener(algorithm, sensor, SensorManager.SENSOR_DELAY_FASTEST)

                // Through the rotated callbacks, this reports the detector as started once
                // sampling is registered.
                algorithm.listener?.get()?.onPaused(algorithm)
            }
        }
    }

    companion object {}
}
