/*
 * Runs a shake detector that combines an on-device accelerometer detector with a paired wearable
 * and forwards results to the listener held by BaseDetector. onAttach registers the wearable
 * message listener, sends "/start-detector" and registers the accelerometer. onStart and onStop
 * send pause and resume messages and toggle the local detecting flag. onDetach removes the
 * listener, sends "/stop-detector" and stops the sensor detector. Wearable results arrive as
 * parceled SpeechResult messages, and local results come back through the ShakeListener callbacks.
 * Both paths end in notifyDetected or notifyError, which call reset.
 */
package com.obleno.obfuscated.shake

import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Parcel
import android.util.Log
import com.obleno.interactivead.internal.model.DetectorParams
import com.obleno.interactivead.internal.model.MethodTypeData
import com.obleno.interactivead.internal.model.ShakeParams
import com.obleno.obfuscated.context.SdkContext
import com.obleno.obfuscated.detection.BaseDetector
import com.obleno.obfuscated.interactivity.InteractiveDetectorController
import com.obleno.obfuscated.macros.millisToSeconds
import com.obleno.obfuscated.shakedetector.SensorShakeDetector
import com.obleno.obfuscated.shakedetector.ShakeDetectorSettings
import com.obleno.obfuscated.shakeapi.ShakeDetector
import com.obleno.obfuscated.watch.SpeechConfig
import com.obleno.obfuscated.watch.SpeechResult
import com.obleno.obfuscated.interactive2.InteractiveAdEvent
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.Wearable
import java.lang.ref.WeakReference
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Serves as the detector seen by the controller and as the ShakeListener of its own
 * shakeAlgorithm, so sensor events return here through listenerRef.
 */
internal class ShakeDetectorAlgorithm(override val methodTypeData: MethodTypeData,
    shakeDetectorSettings: ShakeDetectorSettings) : BaseDetector(), ShakeDetector.ShakeListener {

    /**
     * Stays null unless params are DetectorParams; otherwise init sets it to
     * initialInactivityTimeInMillis converted to seconds.
     */
    override var duration: Double?
    override var defaultDuration: Double = 10.0 // timeout in seconds

    internal val shakeAlgorithm: SensorShakeDetector = SensorShakeDetector(shakeDetectorSettings, SdkContext.appContext)

    /**
     * The same instance is passed to addListener and removeListener, so it is built once in init
     * and kept for the detector's lifetime.
     */
    internal var messageListener: MessageClient.OnMessageReceivedListener
    /**
     * Sent in every SpeechConfig and compared with the incoming detectorName, so wearable messages
     * meant for other detectors are ignored.
     */
    internal var detectorId: String = "ShakeDetector"

    init {
        duration = (methodTypeData.params as? DetectorParams)?.run {
            this.initialInactivityTimeInMillis.millisToSeconds()
        }

        messageListener = MessageClient.OnMessageReceivedListener {
            val data = it.data
            val parcel = Parcel.obtain()
            // Copies the whole message payload into the parcel.
            parcel.unmarshall(data, 0, data.size)
            // unmarshall leaves the read position at the end of the data, so it must be rewound
            // before the SpeechResult can be read.
            parcel.setDataPosition(0)
            val result = SpeechResult.CREATOR.createFromParcel(parcel)
            // The parcel is returned to the pool only after the SpeechResult has been read from
            // it.
            parcel.recycle()
            if (result.detectorName == detectorId) {
                // Any path other than these two is ignored.
                when (it.path) {
                    // Protocol
                    "/did-detect" -> {
                        notifyDetected(0, "aw_0_awz.wsdk" to "1")
                    }
                    "/on-error" -> {
                        notifyError(result.errorMessage ?: "Unknown Error", "aw_0_awz.wsdk" to "1")
                    }
                }
            }
        }
        // A weak reference, so shakeAlgorithm does not keep this detector reachable.
        shakeAlgorithm.listenerRef = WeakReference(this)
    }

    fun notifyDetected(index: Int = 0, customParam: Pair<String, String>? = null) {
        // Vibrates unless ShakeParams sets vibrate to false; params of any other type also
        // vibrate.
        if((methodTypeData.params as? ShakeParams)?.vibrate ?: true)vibrate()
        listener?.get()?.onDetection(this, index)
        // The timer value is multiplied by 1000 and truncated by toLong, so 2.3456 becomes 2345.
        val shakeTimeOffset = (timer.getElapsed() * 1000).toLong()
        val details = mutableMapOf("shakeTimeOffset" to shakeTimeOffset.toString())
        // A custom key is added, or replaces an existing key of the same name.
        customParam?.let {(key, value) -> details[key] = value}
        listener?.get()?.onDetectorTrackingEvent(this, InteractiveAdEvent.DETECTED, details)
        // A detection detaches the detector first, which stops the wearable and the sensor before
        // the base state is reset.
        onDetach()
        super.reset()
    }

    fun notifyError(message: String, customParam: Pair<String, String>? = null) {
        // Null when there is no customParam, so the ERROR event then carries no details map.
        val details = customParam?.let { mutableMapOf(it) }
        (listener?.get() as InteractiveDetectorController?)?.let {
            it.reportDetectorError(Error(message))
            it.skipAdIfListening()
        }
        listener?.get()?.onDetectorTrackingEvent(this, InteractiveAdEvent.ERROR, details)
        super.reset()
    }

    /**
     * Only the detecting flag is cleared and the sensor stays registered; onPaused reaches this
     * class through listenerRef and is reported to the controller.
     */
    override fun onStart() {
        unregisterMessageListener()
        GlobalScope.launch {
            wearableSender?.sendMessage("/pause-detector", null, SpeechConfig(detectorId))
        }
        val algorithm = shakeAlgorithm
        algorithm.detecting = false
        algorithm.listenerRef?.get()?.onPaused(algorithm)
    }

    /**
     * Re-adds the message listener that onStart removed, then marks the algorithm as detecting
     * again.
     */
    override fun onStop() {
        SdkContext.appContext?.also {
            Wearable.getMessageClient(it).addListener(messageListener)
        }
        GlobalScope.launch {
            wearableSender?.sendMessage("/resume-detector", null, SpeechConfig(detectorId))
        }
        val algorithm = shakeAlgorithm
        algorithm.detecting = true
        algorithm.listenerRef?.get()?.onResumed(algorithm)
    }

    override fun onAttach() {
        SdkContext.appContext?.also {
            Wearable.getMessageClient(it).addListener(messageListener)
        }
        GlobalScope.launch {
            wearableSender?.sendMessage("/start-detector", null, SpeechConfig(detectorId))
        }
        val algorithm = shakeAlgorithm
        // The accelerometer is only looked up and registered once
        if (algorithm.sensor == null) {
            algorithm.sensor = algorithm.sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            val sensor = algorithm.sensor
            if (sensor != null) {
                algorithm.sensorManager?.registerListener(algorithm, sensor, SensorManager.SENSOR_DELAY_FASTEST)
                algorithm.detecting = true
                algorithm.listenerRef?.get()?.onStarted(algorithm)
                Log.d("ShakeAlgorithm", "Started")
            } else {
                // A missing accelerometer is passed as a String error, which onShake turns into
                // notifyError.
                algorithm.listenerRef?.get()?.onShake(algorithm, "Accelerometer cannot be initialized")
            }
        }
    }

    override fun onDetach() {
        unregisterMessageListener()
        GlobalScope.launch {
            wearableSender?.sendMessage("/stop-detector", null, SpeechConfig(detectorId))
        }
        shakeAlgorithm.stop()
    }

    private fun unregisterMessageListener() {
        SdkContext.appContext?.also {
            Wearable.getMessageClient(it).removeListener(messageListener)
        }
    }

    /**
     * Only String errors are reported; null or non-String values are dropped.
     */
    override fun onShake(detectorAlgorithm: ShakeDetector, error: Any?) {
        (error as? String)?.also {
            notifyError(it)
        }
    }

    /**
     * The sample contents are unused; any batch counts as a detection at index 0.
     */
    override fun onShakeSamples(detectorAlgorithm: ShakeDetector, shakeSamples: List<String>) {
        notifyDetected()
    }

    override fun onStarted(detectorAlgorithm: ShakeDetector) {
        listener?.get()?.reportDetectorStarted(this)
    }

    override fun onResumed(detectorAlgorithm: ShakeDetector) {
        listener?.get()?.reportDetectorResumed(this)
    }

    override fun onPaused(detectorAlgorithm: ShakeDetector) {
        listener?.get()?.reportDetectorPaused(this)
    }

    override fun onStopped(detectorAlgorithm: ShakeDetector) {
        // Removes the message listener here as well before the base detector is released.
        unregisterMessageListener()
        super.release()
    }

    override fun onStopping(detectorAlgorithm: ShakeDetector) {
        listener?.get()?.reportDetectorStopped(this)
    }

    companion object

}
