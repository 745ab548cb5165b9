/*
 * Turns sensor events into shake detection. Each event counts as shaking when its vector magnitude
 * exceeds the threshold, is appended to a linked queue, and queued samples that are too old are
 * trimmed. When the queue spans the time window and about three quarters of its samples are
 * shaking, the queue is cleared. If detecting is set, the listener is told and the detector stops.
 * Sample nodes are recycled through a free list owned by the queue, and stop() unregisters from
 * the SensorManager before calling onStopping and then onStopped.
 */
package com.obleno.obfuscated.shakedetector

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.util.Log
import com.obleno.obfuscated.macros.secondsToNanos
import com.obleno.obfuscated.shakeapi.ShakeDetector
import java.lang.ref.WeakReference

class SensorShakeDetector(
    shakeDetectorSettings: ShakeDetectorSettings,
    context: Context?
    ) : ShakeDetector, SensorEventListener {

    var sensorManager: SensorManager? = null
    var sensor: Sensor? = null
    /**
     * Callbacks go through get(), so once the listener has been collected they are skipped.
     */
    var listenerRef: WeakReference<ShakeDetector.ShakeListener>? = null
    var detecting: Boolean = false
    var threshold = DEFAULT_SHAKE_THRESHOLD

    val sampleQueue = SampleQueue(shakeDetectorSettings)


    class Sample {

        var timestamp: Long = 0
        var isShake: Boolean = false
        var next: Sample? = null
    }


    /**
     * This is a singly linked free list: release pushes a node onto head, and onSensorChanged pops
     * from head.
     */
    class SamplePool {
        var head: Sample? = null
        fun release(sample: Sample) {
            sample.next = head
            head = sample
        }
    }


    class SampleQueue(val settings:ShakeDetectorSettings){
        var head: Sample? = null
        var tail: Sample? = null

        var size = 0
        var shakeCount = 0
        val pool = SamplePool()


        /**
         * Each node goes back to the pool. The loop ends with sample set to null, so head is reset
         * to empty.
         */
        fun clear(){
            var sample = head
            while(sample != null){
                val next = sample.next
                pool.release(sample)
                sample = next
            }
            head = sample
            tail = null
            size = 0
            shakeCount = 0
        }
    }

    init {
        sensorManager = context?.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    }

     fun stop() {
        // Clearing and unregistering happen only when a sensor is set, but both listener callbacks
        // fire on every call.
        if (sensor != null ) {
            sampleQueue.clear()
            sensorManager?.unregisterListener(this, sensor)
        }
        sensor = null
        detecting = false
        listenerRef?.get()?.onStopping(this)
        listenerRef?.get()?.onStopped(this)
    }


    override fun onSensorChanged(event: SensorEvent) {
        var isShake = false; // default
        if (event.values.size >= 3) {
            // Calculate the squared magnitude of the acceleration vector
            val accelerationMagnitudeSquared = (event.values[0] * event.values[0] + event.values[1] * event.values[1] + event.values[2] * event.values[2])
            // Squares are compared to avoid a square root. With threshold 13 the limit is 169, so
            // values (9, 9, 3) give 171 and count as a shake. Events with fewer than three values
            // are still queued as non-shake samples.
            val thresholdSquared = threshold * threshold.toDouble()
            isShake = accelerationMagnitudeSquared > thresholdSquared
        }

        val sampleTimestamp = event.timestamp
        val timeWindow = sampleQueue.settings.timeWindow.secondsToNanos()
        // maxSampleAge is in seconds: older samples become droppable.
        val intervalBeforeNow = sampleTimestamp - sampleQueue.settings.maxSampleAge.secondsToNanos()


        // Drop samples that are too old while at least the minimum sample count is queued
        var localHead = sampleQueue.head
        // Trimming runs only while size is at least sampleCount. With sampleCount 4 and four stale
        // samples, one is dropped and three remain before the new sample is added.
        while(sampleQueue.size >= sampleQueue.settings.sampleCount && localHead != null && intervalBeforeNow - localHead.timestamp > 0){
            if(localHead.isShake) sampleQueue.shakeCount--
            sampleQueue.size--
            val nextHead = localHead.next
            // Clearing tail when the last node leaves stops the append step from linking onto a
            // pooled node.
            if(nextHead == null) sampleQueue.tail = null
            sampleQueue.pool.release(localHead)
            localHead = nextHead
        }
        sampleQueue.head = localHead

        // Reuse a pooled sample if one is available
        val pooled = sampleQueue.pool.head
        val localTail = if (pooled == null) {
            Sample()
        } else {
            sampleQueue.pool.head = pooled.next
            pooled
        }
        localTail.timestamp = sampleTimestamp
        localTail.isShake = isShake
        // A node taken from the pool still points into the free list, so next must be reset here.
        localTail.next = null
        sampleQueue.tail?.let { tail ->
            tail.next = localTail
        }
        sampleQueue.tail = localTail
        // head is null when the queue was empty or was fully trimmed.
        if (sampleQueue.head == null) {
            sampleQueue.head = localTail
        }
        sampleQueue.size++
        if (isShake) {
            sampleQueue.shakeCount++
        }

        val head = sampleQueue.head
        val tail = sampleQueue.tail

        // Fire when the window is long enough and at least three quarters of its samples are shaking
        var willFire = false
        // The span from oldest to newest event timestamp must reach the window, which is converted
        // with secondsToNanos.
        if (tail != null &&  head != null && tail.timestamp - head.timestamp >= timeWindow){
                val half = sampleQueue.size shr 1
                val quarter = sampleQueue.size shr 2
                // Integer shifts make this size/2 + size/4, rounded down. A size of 10 needs 7
                // shakes, and a size of 3 needs only 1.
                val majority = half + quarter
                if(sampleQueue.shakeCount >= majority){
                    willFire = true
                }
        }

        if(willFire){
            // The queue is cleared even when detecting is false, so the next firing needs a fresh
            // window.
            sampleQueue.clear()
            if(detecting == true){
                // The listener gets onShakeSamples with an empty list, and then stop() sends
                // onStopping and onStopped.
                listenerRef?.get()?.onShakeSamples(this, emptyList())
                Log.d("ShakeAlgorithm", "Detected")
                stop()
            }

        }
    }



    /**
     * Accuracy changes are ignored.
     */
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}



    companion object {
        /**
         * This is the starting value of threshold, compared against the raw magnitude of the
         * sensor values.
         */
        const val DEFAULT_SHAKE_THRESHOLD = 13
        const val DEFAULT_SAMPLE_SIZE = 13
    }


}
