/*
 * Runs a single data-collection module that turns several device collectors on and off as one
 * unit. Two shared flags in the companion, active and paused, decide when that happens: activate,
 * deactivate and setCollectionPaused call start only when the module is active and not paused, and
 * call stop when either of those stops being true. start registers the message-bus receiver and
 * configures each collector that is not null. It also subscribes each collector to config updates
 * and launches polling on a background coroutine. stop removes the subscriptions and clears or
 * halts each collector.
 */
package com.obleno.obfuscated.datacollector

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import com.ad.core.analytics.AnalyticsCollector
import com.ad.core.analytics.AnalyticsEvent
import com.ad.core.utils.SDKError
import com.obleno.datacollector.config.ConfigAccelerometer
import com.obleno.datacollector.config.ConfigDataCollector
import com.obleno.datacollector.config.ConfigDynamic
import com.obleno.datacollector.config.ConfigEndpoints
import com.obleno.datacollector.config.ConfigGyroscope
import com.obleno.datacollector.config.ConfigPolling
import com.obleno.datacollector.config.ConfigProfile
import com.obleno.datacollector.config.ConfigSelfDeclared
import com.obleno.datacollector.config.ConfigTracking
import com.obleno.obfuscated.activitytransition.ActivityTransitionManager
import com.obleno.obfuscated.context.AdvertisingIdCallbackTask
import com.obleno.obfuscated.context.SdkContext
import com.obleno.obfuscated.device.DeviceInfoCollector
import com.obleno.obfuscated.device.DynamicSensorCollector
import com.obleno.obfuscated.device.LocationCallbackDefault
import com.obleno.obfuscated.device.NoOpCallback
import com.obleno.obfuscated.device.PollingCollector
import com.obleno.obfuscated.device.PollingTask
import com.obleno.obfuscated.device.ProfileCollectionCallback
import com.obleno.obfuscated.device.ProfileCollector
import com.obleno.obfuscated.device.SelfDeclaredCollector
import com.obleno.obfuscated.device.TrackingCollector
import com.obleno.obfuscated.logging.Logger
import com.obleno.obfuscated.messaging2.MessageBus
import com.obleno.obfuscated.modules2.AdModule
import com.obleno.obfuscated.modules2.ModuleAdBridge
import com.obleno.obfuscated.modules2.ModuleConfig
import com.obleno.obfuscated.zcconfig.ZcConfigManager
import java.net.URL
import java.util.concurrent.ScheduledThreadPoolExecutor
import kotlin.math.max
import kotlin.math.min
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The constructor is private, so the companion's instance is the only object; the listener and
 * start/stop all act on collectors held by that instance.
 */
public final class DataCollector private constructor() : AdModule {
    /**
     * Tells the module framework which config type validateConfig and activate expect.
     */
    public override val configClass: KClass<ConfigDataCollector> = ConfigDataCollector::class

    // Receives messages sent to "obleno-data-collector"; "urlDecorate" events feed the self declared collector.
    public val urlDecorateListener: MessageBus.Receiver = object : MessageBus.Receiver {
        // The sender is not checked; any event other than "urlDecorate" is ignored.
        override fun onMessage(senderName: String, event: String, payload: Map<String, Any>) {
            if (event == "urlDecorate") {
                val uriString = payload["uriString"] as? String
                val advertisingID = payload["advertisingID"] as? String
                // A missing or non-Boolean flag counts as true.
                val isLimitAdTrackingEnabled = payload["isLimitAdTrackingEnabled"] as? Boolean ?: true
                // A message without a String "uriString" is dropped without error.
                if (uriString != null) {
                    instance.selfDeclaredCollector?.collectSelfDeclared(uriString, advertisingID, isLimitAdTrackingEnabled, NoOpCallback)
                }
            }
        }
    }

    // Data collectors and config variables
    public var collectorConfig: ConfigDataCollector = ConfigDataCollector()
    /**
     * Each collector is nullable, and start and stop skip a null one, so setting a field to null
     * leaves that collector out of both.
     */
    public var profileCollector: ProfileCollector? = ProfileCollector()
    public var sensorCollector: DynamicSensorCollector? = DynamicSensorCollector()
    public var selfDeclaredCollector: SelfDeclaredCollector? = SelfDeclaredCollector()
    public var pollingCollector: PollingCollector? = PollingCollector()
    public var trackingCollector: TrackingCollector? = TrackingCollector()
    internal var activityTransitionManager: ActivityTransitionManager? = ActivityTransitionManager()

    public override fun activate(config: ModuleConfig?, completion: (() -> Unit)?) {
        // config must be null or a ConfigDataCollector; any other type makes this cast throw.
        val dataCollectorConfig = config as ConfigDataCollector?
        if (!active) {
            active = true
            // A null config falls back to the defaults.
            collectorConfig = dataCollectorConfig ?: ConfigDataCollector()
            if (paused) {
                // While paused, the caller is released at once and collection waits until
                // setCollectionPaused(false).
                completion?.invoke()
            } else {
                start(completion)
            }
        }
    }

    public override fun deactivate() {
        if (!active) {
            return
        }
        active = false
        // A paused module was already stopped by setCollectionPaused, so stopping again is
        // skipped.
        if (paused) {
            return
        }
        stop()
    }

    public override fun validateConfig(config: Any): ModuleConfig {
        // Input of any other type yields a default config instead of an error.
        val dict = config as? ConfigDataCollector ?: return ConfigDataCollector()
        // Each numeric setting is clamped into a fixed range with max then min, e.g. an
        // accelerometer frequency of 500 becomes 200 and -3 becomes 0.
        var accelerometerFrequency = dict.endpoints.dynamic.accelerometer.frequency
        accelerometerFrequency = max(accelerometerFrequency, 0)
        accelerometerFrequency = min(accelerometerFrequency, 200)
        var gyroscopeFrequency = dict.endpoints.dynamic.gyroscope.frequency
        gyroscopeFrequency = max(gyroscopeFrequency, 0)
        gyroscopeFrequency = min(gyroscopeFrequency, 200)
        // Sample counts are forced into 225..13500, so 100 becomes 225.
        var maxUploadSamplesCount = dict.endpoints.dynamic.maxUploadSamplesCount
        maxUploadSamplesCount = max(maxUploadSamplesCount, 225)
        maxUploadSamplesCount = min(maxUploadSamplesCount, 13500)
        var collectDuration = dict.endpoints.dynamic.collectDuration
        collectDuration = max(collectDuration, 10.0)
        collectDuration = min(collectDuration, 3600.0)
        var cycleInterval = dict.endpoints.dynamic.cycleInterval
        cycleInterval = max(cycleInterval, 10.0)
        cycleInterval = min(cycleInterval, 86400.0)
        var trackingMinUploadInterval = dict.endpoints.tracking.minUploadInterval
        trackingMinUploadInterval = max(trackingMinUploadInterval, 10.0)
        trackingMinUploadInterval = min(trackingMinUploadInterval, 3600.0)
        var pollUploadInterval = dict.endpoints.polling.uploadInterval
        pollUploadInterval = max(pollUploadInterval, 5.0)
        pollUploadInterval = min(pollUploadInterval, 3600.0)
        var pollAdBreakInterval = dict.endpoints.polling.adBreakInterval
        // The lower bound is 0.1 rather than 0, so this interval can never be zero.
        pollAdBreakInterval = max(pollAdBreakInterval, 0.1)
        pollAdBreakInterval = min(pollAdBreakInterval, 3600.0)

        // if we have an invalid base url, we take the default value
        var baseUrl = dict.baseURL
        // java.net.URL throws MalformedURLException for a string without a known protocol, which
        // sends it to the fallback below.
        try {
            URL(baseUrl)
        } catch (exception: Exception) {
            baseUrl = "https://collector.example"
        }

        // Build config
        return ConfigDataCollector(
            dict.enabled,
            baseUrl,
            ConfigEndpoints(
                dict.endpoints.profile, ConfigDynamic(
                    dict.endpoints.dynamic.enabled, dict.endpoints.dynamic.dataFormat, maxUploadSamplesCount, collectDuration, cycleInterval, ConfigAccelerometer(
                        accelerometerFrequency
                    ), ConfigGyroscope(
                        gyroscopeFrequency
                    )
                ), ConfigTracking(
                    dict.endpoints.tracking.enabled, dict.endpoints.tracking.dataFormat, trackingMinUploadInterval
                ), ConfigPolling(
                    dict.endpoints.polling.enabled, dict.endpoints.polling.dataFormat, pollUploadInterval, pollAdBreakInterval
                ), ConfigSelfDeclared(
                    dict.endpoints.selfDeclared.enabled, dict.endpoints.selfDeclared.dataFormat
                )
            )
        )
    }

    public fun setCollectionPaused(paused: Boolean) {
        // Setting the same value again is a no-op, so repeated pause calls do not restart
        // collectors.
        if (DataCollector.paused != paused) {
            DataCollector.paused = paused
            // When inactive only the flag is recorded; a later activate reads it.
            if (active) {
                if (paused) {
                    stop()
                } else {
                    // Resuming passes no completion, so nobody is notified when polling setup
                    // ends.
                    start(null)
                }
            }
        }
    }

    public override val name: String
        get() = "dataCollector"

    /**
     * These three senders share one pattern: an analytics event tagged with the collector's name.
     */
    public fun sendWillStartEvent(collectorName: String) {
        val params = mutableMapOf<String, String>()
        params["collector"] = collectorName
        val event = AnalyticsEvent("data-collector-will-start", "SONAR", AnalyticsCollector.Level.INFO, params)
        val analyticsDispatcher = SdkContext.analyticsDispatcher
        // Events are dropped when no analytics dispatcher exists yet.
        if (analyticsDispatcher != null) {
            analyticsDispatcher.dispatch(event)
        }
    }

    public fun sendFinishedEvent(collectorName: String) {
        val params = mutableMapOf<String, String>()
        params["collector"] = collectorName
        val event = AnalyticsEvent("data-collector-finished", "SONAR", AnalyticsCollector.Level.INFO, params)
        val analyticsDispatcher = SdkContext.analyticsDispatcher
        if (analyticsDispatcher != null) {
            analyticsDispatcher.dispatch(event)
        }
    }

    public fun sendErrorEvent(error: SDKError.SDKErrorCode?, collectorName: String) {
        val params = mutableMapOf<String, String>()
        params["collector"] = collectorName
        if (error != null) {
            // The error code's raw value is sent as text; a null error sends only the collector
            // name.
            params["error"] = error.rawValue.toString()
        }
        val event = AnalyticsEvent("data-collector-error", "SONAR", AnalyticsCollector.Level.ERROR, params)
        val analyticsDispatcher = SdkContext.analyticsDispatcher
        if (analyticsDispatcher != null) {
            analyticsDispatcher.dispatch(event)
        }
    }

    /**
     * Callers must have set collectorConfig first, since every collector is configured from it
     * here.
     */
    public fun start(completion: (() -> Unit)?) {
        // Register to receive messages from the SDK
        MessageBus.instance.register("obleno-data-collector", urlDecorateListener)

        // Start all the data collectors if needed
        profileCollector?.let {
            it.configure(collectorConfig)
            ZcConfigManager.addListener(it.configListener)
        }
        sensorCollector?.let {
            val context = SdkContext.appContext
            // The sensor manager, and so both sensors, stay null when there is no app context or
            // the device lacks that sensor type.
            it.sensorManager = context?.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
            it.accelerometer = it.sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            it.gyroscope = it.sensorManager?.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
            // Any executor from an earlier start is shut down before a new one-thread executor
            // replaces it, so scheduled work from a previous cycle does not keep running beside
            // the new one.
            it.executor?.shutdownNow()
            it.executor = ScheduledThreadPoolExecutor(1)
            it.applyConfig(true, collectorConfig)
            ZcConfigManager.addListener(it.configListener)
        }
        selfDeclaredCollector?.let {
            it.configure(collectorConfig)
            ZcConfigManager.addListener(it.configListener)
        }

        trackingCollector?.let {
            Logger.debug("Collector", "tracking enabled:${collectorConfig.enabled}")
            it.configure(collectorConfig)
            ZcConfigManager.addListener(it.configListener)
            // The collector is seeded with the last known location before collecting is switched
            // on, but only when location tracking is enabled.
            if (it.trackingConfig.location.enabled) {
                val lastLocation = DeviceInfoCollector.instance.getLastKnownLocation(SdkContext.appContext)
                if (lastLocation != null) {
                    it.updateLocation(lastLocation, LocationCallbackDefault)
                }
            }
            it.setCollecting(true)
        }

        activityTransitionManager?.start()

        pollingCollector?.let { pc ->
            ModuleAdBridge.addModule(pc.moduleListener)

            // completion is handed to the PollingTask and used nowhere else, so when
            // pollingCollector is null start never invokes it.
            val pollingTask = PollingTask(pc, completion)
            // The advertising-ID task runs on the IO dispatcher, so start returns before polling
            // is set up.
            CoroutineScope(Dispatchers.IO).launch { AdvertisingIdCallbackTask(pollingTask).run() }
        }

        // This file only ever sets started to true, so the profile is collected on the first
        // start; later stop/start cycles skip it.
        if (!started) {
            started = true
            profileCollector?.collect(ProfileCollectionCallback)
        }
    }

    public fun stop() {
        // Stop the data collectors
        profileCollector?.let {
            // Profile data and config are reset to defaults, so the next start rebuilds them from
            // collectorConfig.
            ZcConfigManager.removeListener(it.configListener)
            it.profileData = null
            it.profileConfig = ConfigProfile()
        }
        sensorCollector?.stopCollecting()
        selfDeclaredCollector?.let {
            ZcConfigManager.removeListener(it.configListener)
        }

        pollingCollector?.stop()

        trackingCollector?.let {
            ZcConfigManager.removeListener(it.configListener)
            it.setCollecting(false)
        }

        activityTransitionManager?.stop()

        // Stop receiving messages from the SDK
        MessageBus.instance.unregister("obleno-data-collector")
    }

    public companion object {
        public const val NAME: String = "dataCollector"
        /**
         * The flags below live in the companion, so every caller of the module reads and writes
         * the same state.
         */
        public val instance: DataCollector = DataCollector()
        /**
         * paused, started and active are public and mutable; writing them directly skips the start
         * and stop calls made by activate, deactivate and setCollectionPaused.
         */
        public var paused: Boolean = false
        public var started: Boolean = false
        public var active: Boolean = false
    }
}
