package com.obleno.interactivead.detection.taptap

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.obleno.obfuscated.shakeapi.ShakeDetector
import java.lang.ref.WeakReference
import kotlin.math.sqrt

/**
 * Detects two taps on the back of the phone from accelerometer readings. The detector sizes the
 * buffers to one second of samples and registers this listener. Once the buffer is full, its mean
 * is the resting acceleration; a reading that deviates from it by more than [TAP_THRESHOLD] m/s²
 * starts a tap, which counts when the readings settle again. A second tap within
 * [MAX_TAP_GAP_NANOS] of the first is reported through onShakeSamples.
 */
class TapTapAlgorithm(context: Context?) : ShakeDetector, SensorEventListener {

    enum class State { INITIALIZED, WAITING, FIRST_TAP, DETECTED }

    var listener: WeakReference<ShakeDetector.ShakeListener>? = null
    var sensorManager: SensorManager? = context?.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    var sensor: Sensor? = null
    var minDelay = 0
    var sampleCount = 0
    var sampleIndex = 0
    var currentState = State.INITIALIZED
    /** The state a tap in progress leads to once the readings settle. */
    var pendingState = State.INITIALIZED
    /** x, y and z readings, one second of each. */
    val samples = Array(3) { DoubleArray(0) }
    var timestamps = LongArray(0)
    private var inTap = false
    private var lastTapAt = 0L

    fun stop() {
        sensor?.let { sensorManager?.unregisterListener(this, it) }
        sensor = null
        currentState = State.INITIALIZED
        pendingState = State.INITIALIZED
        inTap = false
        listener?.get()?.onStopping(this)
        listener?.get()?.onStopped(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (sampleCount == 0 || event.values.size < 3 || currentState == State.DETECTED) return
        for (axis in 0 until 3) samples[axis][sampleIndex] = event.values[axis].toDouble()
        timestamps[sampleIndex] = event.timestamp
        sampleIndex = (sampleIndex + 1) % sampleCount
        if (currentState == State.INITIALIZED) {
            // The first second only fills the buffer.
            if (sampleIndex == 0) {
                currentState = State.WAITING
                pendingState = State.WAITING
            }
            return
        }
        if (currentState == State.FIRST_TAP && !inTap && event.timestamp - lastTapAt > MAX_TAP_GAP_NANOS) {
            currentState = State.WAITING
        }
        var squares = 0.0
        for (axis in 0 until 3) {
            val deviation = event.values[axis] - samples[axis].average()
            squares += deviation * deviation
        }
        if (sqrt(squares) > TAP_THRESHOLD) {
            if (!inTap) {
                inTap = true
                pendingState = if (currentState == State.FIRST_TAP) State.DETECTED else State.FIRST_TAP
            }
        } else if (inTap) {
            inTap = false
            currentState = pendingState
            lastTapAt = event.timestamp
            if (currentState == State.DETECTED) {
                listener?.get()?.onShakeSamples(this, emptyList())
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    companion object {
        const val TAP_THRESHOLD = 2.5
        const val MAX_TAP_GAP_NANOS = 500_000_000L
    }
}
