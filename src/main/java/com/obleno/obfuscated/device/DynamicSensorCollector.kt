/*
 * Samples the accelerometer and gyroscope in timed bursts and uploads the buffered readings
 * together with identity and privacy headers. applyConfig schedules startCollecting every
 * cycleInterval seconds on the executor, and each run registers the sensor listeners and schedules
 * a stop after collectDuration seconds. Both listeners append to shared buffers guarded by the
 * collector's own monitor and flush them through uploadPending once either buffer reaches
 * maxUploadSamplesCount. upload resolves the advertising id, then the companion send builds
 * headers and a JSON or protobuf payload on the IO dispatcher and hands them to a callback on the
 * main dispatcher.
 */
package com.obleno.obfuscated.device

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.ad.core.utils.SDKError
import com.obleno.core.zc.model.ZCConfig
import com.obleno.datacollector.config.ConfigDataCollector
import com.obleno.datacollector.config.ConfigDynamic
import com.obleno.datacollector.config.DataFormatEnum
import com.obleno.datacollector.internal.model.DynamicEndpointModel
import com.obleno.datacollector.internal.model.HeaderFieldsModel
import com.obleno.datacollector.internal.model.PrivacyRegulationsModel
import com.obleno.datacollector.internal.model.SensorDataModel
import com.obleno.obfuscated.config.AnalyticsConfigManager
import com.obleno.obfuscated.datacollector.DataCollector
import com.obleno.obfuscated.context.AdvertisingIdCallbackTask
import com.obleno.obfuscated.context.SdkContext
import com.obleno.obfuscated.logging.Logger
import com.obleno.obfuscated.util.newStringBuilder
import com.obleno.obfuscated.zcconfig.ConfigListener
import com.obleno.obfuscated.zcconfig.ZcConfigManager
import com.obleno.obfuscated.zcconfig.ConfigUpdateType
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * The executor, sensorManager and sensor fields are public and must be assigned before applyConfig
 * can schedule anything; while executor is null the scheduling calls are skipped and the task
 * fields stay null.
 */
class DynamicSensorCollector {

    companion object {
        /**
         * Built once and shared by every send; the Kotlin reflection factory lets Moshi serialize
         * the Kotlin model without generated adapters.
         */
        @JvmField
        val dynamicModelAdapter: JsonAdapter<DynamicEndpointModel> =
            Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(DynamicEndpointModel::class.java)

        /**
         * Runs the payload work on the IO dispatcher and invokes blockCallback on the main
         * dispatcher. On success it receives true, the header map and the encoded bytes; on any
         * exception it receives false, an empty map and an empty array.
         */
        fun send(
            listenerId: String?,
            limitAdTracking: Boolean,
            timestamp: Long,
            accelerometer: List<SensorDataModel>?,
            gyroscope: List<SensorDataModel>?,
            dataFormat: DataFormatEnum,
            blockCallback: (Boolean, Map<String, String>, ByteArray) -> Unit
        ) {
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    val result = withContext(Dispatchers.IO) {
                        // Reads VERSION_NAME by reflection from two build config classes in turn,
                        // falling back to "UNKNOWN" when neither class or field is found or the
                        // value is not a String.
                        val versionName = try {
                            val clazz = Class.forName("com.obleno.sdk.BuildConfig")
                            clazz.getDeclaredField("VERSION_NAME").get(null) as? String
                        } catch (e: Exception) {
                            null
                        } ?: try {
                            val clazz = Class.forName("com.ad.core.BuildConfig")
                            clazz.getDeclaredField("VERSION_NAME").get(null) as? String
                        } catch (e: Exception) {
                            null
                        } ?: "UNKNOWN"

                        // One timestamp feeds both the Timestamp header and the header model, so
                        // the two always carry the same value.
                        val headerTimestamp = System.currentTimeMillis()
                        val gdpr = AnalyticsConfigManager.gdprConsent.rawValue
                        val ccpa = AnalyticsConfigManager.ccpaConfig.stringValue()
                        val playerID = AnalyticsConfigManager.playerId
                        val installationId = ZcConfigManager.installationId

                        // The headers repeat the fields of headerFieldsModel so the receiver can
                        // read them without decoding the body; null ids become an empty string, or
                        // "UNKNOWN" for the player id.
                        val headers = mapOf(
                            "ListenerID"        to (listenerId ?: ""),
                            "LimitAdTracking"   to (limitAdTracking.toString()),
                            "PlayerID"          to (playerID ?: "UNKNOWN"),
                            "InstallationID"    to (installationId ?: ""),
                            "SchemaVersion"     to 2.toString(),
                            "ClientVersion"     to versionName,
                            "Timestamp"         to (headerTimestamp.toString()),
                            "GDPRConsentValue"  to gdpr,
                            "CCPAConsentValue"  to ccpa,
                            "Content-Type"      to dataFormat.contentType
                        )
                        val privacyRegulationsModel = PrivacyRegulationsModel(gdpr, ccpa)
                        val headerFieldsModel = HeaderFieldsModel(
                            listenerId ?: "",
                            limitAdTracking,
                            playerID ?: "UNKNOWN",
                            installationId ?: "",
                            2,
                            versionName,
                            headerTimestamp,
                            privacyRegulationsModel
                        )
                        val dynamicModel = DynamicEndpointModel(
                            headerFieldsModel,
                            timestamp,
                            accelerometer,
                            gyroscope
                        )

                        // With PROTOBUF, a null protoStructure yields an empty payload rather than
                        // an error.
                        val payload: ByteArray = when (dataFormat) {
                            DataFormatEnum.JSON -> dynamicModelAdapter.toJson(dynamicModel).toByteArray(Charsets.UTF_8)
                            DataFormatEnum.PROTOBUF -> dynamicModel.protoStructure?.toByteArray() ?: "".toByteArray(Charsets.UTF_8)
                        }

                        Pair(headers, payload)
                    }
                    blockCallback(true, result.first, result.second)
                } catch (e: Exception) {
                    blockCallback(false, emptyMap(), ByteArray(0))
                }
            }
        }
    }

    /**
     * Holds the dynamic endpoint settings last applied; applyConfig compares against it to decide
     * whether sampling must restart.
     */
    private var config: ConfigDynamic = ConfigDynamic()

    private var baseUrl: String? = null

    var executor: ScheduledThreadPoolExecutor? = null

    private var stopTask: ScheduledFuture<*>? = null

    private var sampleTask: ScheduledFuture<*>? = null

    var sensorManager: SensorManager? = null

    var accelerometer: Sensor? = null

    var gyroscope: Sensor? = null

    private var collecting = false

    /**
     * Start time of the current batch; null means no burst is running, and batches filled while it
     * is null are cleared without being uploaded.
     */
    private var lastUploadTime: Long? = null

    /**
     * Both buffers are only touched while holding the collector's monitor, since sensor callbacks
     * and executor tasks run on different threads.
     */
    private val accelerometerSamples = mutableListOf<SensorDataModel>()

    private val gyroscopeSamples = mutableListOf<SensorDataModel>()

    val configListener = object : ConfigListener {
        override fun onConfigUpdated(zcConfig: ZCConfig, eventType: ConfigUpdateType) {
            val modulesDict = zcConfig.modules
            // When the modules map has no "dataCollector" entry, or it has another type, a default
            // ConfigDataCollector is applied instead.
            val cfgCollector = modulesDict["dataCollector"] as? ConfigDataCollector ?: ConfigDataCollector()
            // Passing false means only a real change in the dynamic settings cancels and restarts
            // sampling.
            applyConfig(shouldLoadNow = false, cfgCollector)
        }
    }

    // Buffers samples and uploads them once the configured batch size is reached
    private val accelerometerListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent?) {
            if (event != null && event.values.size >= 3) {
                val sample = SensorDataModel(
                    event.values[0].toDouble(),
                    event.values[1].toDouble(),
                    event.values[2].toDouble(),
                    event.timestamp,
                    !SdkContext.isAppInForeground(),
                    event.accuracy
                )
                synchronized(this@DynamicSensorCollector) {
                    accelerometerSamples.add(sample)
                    // Example: with maxUploadSamplesCount 100, the 100th accelerometer sample
                    // flushes both buffers using the batch start time, then starts a new batch at
                    // the current time.
                    if (accelerometerSamples.size >= config.maxUploadSamplesCount) {
                        val ts = lastUploadTime
                        if (ts != null) {
                            uploadPending(timestamp = ts)
                        }
                        lastUploadTime = System.currentTimeMillis()
                        accelerometerSamples.clear()
                        gyroscopeSamples.clear()
                    }
                }
            }
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    /**
     * Mirrors accelerometerListener; a full gyroscope buffer flushes the accelerometer buffer as
     * well.
     */
    private val gyroscopeListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent?) {
            if (event != null && event.values.size >= 3) {
                val sample = SensorDataModel(
                    event.values[0].toDouble(),
                    event.values[1].toDouble(),
                    event.values[2].toDouble(),
                    event.timestamp,
                    !SdkContext.isAppInForeground(),
                    event.accuracy
                )
                synchronized(this@DynamicSensorCollector) {
                    gyroscopeSamples.add(sample)
                    if (gyroscopeSamples.size >= config.maxUploadSamplesCount) {
                        val ts = lastUploadTime
                        if (ts != null) {
                            uploadPending(timestamp = ts)
                        }
                        lastUploadTime = System.currentTimeMillis()
                        accelerometerSamples.clear()
                        gyroscopeSamples.clear()
                    }
                }
            }
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    /**
     * With shouldLoadNow true, sampling is always rescheduled when enabled; otherwise only a
     * change in any of six dynamic fields cancels the running tasks and reschedules.
     */
    fun applyConfig(shouldLoadNow: Boolean, newConfig: ConfigDataCollector) {
        Logger.debug("Collector", "dynamic enabled:".newStringBuilder().append(newConfig.enabled).toString())
        baseUrl = newConfig.baseURL

        val newDynamic = newConfig.endpoints.dynamic
        var requiresReset = shouldLoadNow
        if (!shouldLoadNow) {
            if (config.enabled != newDynamic.enabled
                || config.maxUploadSamplesCount != newDynamic.maxUploadSamplesCount
                || config.collectDuration != newDynamic.collectDuration
                || config.cycleInterval != newDynamic.cycleInterval
                || config.accelerometer != newDynamic.accelerometer
                || config.gyroscope != newDynamic.gyroscope
            ) {
                requiresReset = true
                cancelTasks()
            }
        }

        // Stored before scheduling because startCollecting and the listeners read config when they
        // run.
        config = newConfig.endpoints.dynamic
        if (requiresReset && config.enabled) {
            // When both sensors have frequency 0 nothing is scheduled, since no listener would be
            // registered.
            if (config.accelerometer.frequency != 0 || config.gyroscope.frequency != 0) {
                sampleTask?.cancel(false)
                // Initial delay 0 starts a burst immediately; example: cycleInterval 60 gives a
                // 60000 ms period between burst starts.
                sampleTask = executor?.scheduleAtFixedRate(
                    { startCollecting() },
                    0L,
                    (config.cycleInterval * 1000).toLong(),
                    TimeUnit.MILLISECONDS
                )
            }
        }
    }

    /**
     * Copies and clears the buffers under the lock so sensor callbacks can keep adding while the
     * copy is uploaded; nothing is sent when both copies are empty.
     */
    fun uploadPending(timestamp: Long) {
        val samples: Pair<List<SensorDataModel>, List<SensorDataModel>>
        synchronized(this@DynamicSensorCollector) {
            samples = Pair(accelerometerSamples.toList(), gyroscopeSamples.toList())
            accelerometerSamples.clear()
            gyroscopeSamples.clear()
        }
        if (samples.first.isNotEmpty() || samples.second.isNotEmpty()) {
            upload(timestamp, samples.first, samples.second, EmptyCallback())
        }
    }

    /**
     * Reports false through completionBlock without sending when no base URL is known or the
     * endpoint is disabled; otherwise the result comes later through PayloadSendHandler.
     */
    fun upload(
        timestamp: Long,
        accelerometerSamples: List<SensorDataModel>?,
        gyroscopeSamples: List<SensorDataModel>?,
        completionBlock: (Boolean) -> Unit
    ) {
        val base = baseUrl
        if (base == null) {
            // A missing base URL is reported as a malformed-URL error event for the dynamic
            // endpoint.
            DataCollector.instance.sendErrorEvent(SDKError.SDKErrorCode.MALFORMED_URL, "dynamic")
            completionBlock(false)
            return
        }
        if (!config.enabled) {
            completionBlock(false)
            return
        }

        DataCollector.instance.sendWillStartEvent("dynamic")

        val finalBase = if (base.isNotEmpty() && base.last() != '/') "$base/" else base

        // dataFormat is read from config when the callback runs, after the advertising id lookup,
        // not when upload is called.
        val sendCallback: (String?, Boolean) -> Unit = { advertisingId, limitAdTrackingEnabled ->
            Companion.send(
                listenerId          = advertisingId,
                limitAdTracking     = limitAdTrackingEnabled,
                timestamp           = timestamp,
                accelerometer       = accelerometerSamples,
                gyroscope           = gyroscopeSamples,
                dataFormat          = this.config.dataFormat,
                blockCallback       = PayloadSendHandler(UploadTarget(finalBase, completionBlock))
            )
        }

        // Resolves the advertising id off the main thread and passes it to sendCallback
        CoroutineScope(Dispatchers.IO).launch {
            AdvertisingIdCallbackTask(sendCallback).run()
        }
    }

    /**
     * Repeated calls with the current value do nothing. Enabling while the endpoint is disabled
     * resets the flag and registers no listeners.
     */
    fun setCollecting(newVal: Boolean) {
        if (newVal == collecting) {
            return
        }
        collecting = newVal
        if (collecting) {
            if (!config.enabled) {
                collecting = false
                return
            }
            if (config.accelerometer.frequency != 0) {
                // The third argument is the sampling period in microseconds; example: 50 Hz gives
                // 1_000_000 / 50 = 20000 µs. A frequency of 0 is skipped, which also avoids
                // dividing by zero.
                sensorManager?.registerListener(accelerometerListener, accelerometer, 1_000_000 / config.accelerometer.frequency)
            }
            if (config.gyroscope.frequency != 0) {
                sensorManager?.registerListener(gyroscopeListener, gyroscope, 1_000_000 / config.gyroscope.frequency)
            }
        } else {
            sensorManager?.unregisterListener(accelerometerListener)
            sensorManager?.unregisterListener(gyroscopeListener)

            // Unregistering first stops new samples, then whatever the burst gathered is flushed
            // with its start time before the batch state is reset.
            lastUploadTime?.let { uploadPending(timestamp = it) }
            lastUploadTime = null
            synchronized(this@DynamicSensorCollector) {
                accelerometerSamples.clear()
                gyroscopeSamples.clear()
            }
        }
    }

    /**
     * Final teardown: cancels with interruption, shuts the executor down and drops the sensor
     * references, so applyConfig schedules nothing afterwards until these fields are set again.
     */
    fun stopCollecting() {
        ZcConfigManager.removeListener(configListener)
        sampleTask?.cancel(true)
        sampleTask = null
        stopTask?.cancel(true)
        stopTask = null
        synchronized(this@DynamicSensorCollector) {
            // setCollecting(false) still has sensorManager here, so listeners are unregistered and
            // the pending batch is flushed before the references are cleared.
            setCollecting(false)
        }
        executor?.shutdownNow()
        executor = null
        accelerometer = null
        gyroscope = null
        sensorManager = null
    }

    /**
     * Runs on the executor once per cycle; the start time is set under the same lock the listeners
     * use, so the first full batch of the burst has a timestamp.
     */
    private fun startCollecting() {
        synchronized(this@DynamicSensorCollector) {
            lastUploadTime = System.currentTimeMillis()
            setCollecting(true)
        }
        stopTask?.cancel(false)
        // Example: collectDuration 10 schedules the stop 10000 ms after the burst starts; any
        // earlier pending stop is cancelled first so only one is outstanding.
        stopTask = executor?.schedule(
            Runnable {
                synchronized(this@DynamicSensorCollector) {
                    setCollecting(false)
                }
            },
            (config.collectDuration * 1000).toLong(),
            TimeUnit.MILLISECONDS
        )
    }

    /**
     * Unlike stopCollecting, this leaves the executor, sensors and config listener in place, and
     * cancel(false) lets a task that is already running finish.
     */
    fun cancelTasks() {
        sampleTask?.cancel(false)
        sampleTask = null
        stopTask?.cancel(false)
        stopTask = null
        synchronized(this@DynamicSensorCollector) { setCollecting(false) }
    }

    /** Where PayloadSendHandler posts the payload, and whom it tells the result. */
    class UploadTarget(val url: String, val completionBlock: (Boolean) -> Unit)

    /**
     * Ignores the result; used by uploadPending, whose callers do not wait for the outcome.
     */
    private class EmptyCallback : (Boolean) -> Unit {
        override fun invoke(success: Boolean) { }
    }
}
