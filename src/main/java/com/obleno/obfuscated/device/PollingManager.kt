/*
 * Runs periodic polling uploads. On creation it reads the "dataCollector" module from
 * ZcConfigManager's config, keeps its base URL and polling settings, and registers a listener so
 * later updates replace them. setPollingActive posts pollingTask on a main-thread Handler with a
 * delay chosen by breakState, and each run calls poll and then reposts itself. poll checks the URL
 * and the enabled flag, then the shared Launcher builds headers and a JSON or protobuf body off
 * the main thread and hands them to PollingPayloadSendHandler, which POSTs them. stop drops the
 * config listener and any pending task.
 */
package com.obleno.obfuscated.device

import android.os.Handler
import android.os.Looper
import com.ad.core.utils.SDKError
import com.obleno.core.zc.model.ZCConfig
import com.obleno.datacollector.config.ConfigDataCollector
import com.obleno.datacollector.config.ConfigPolling
import com.obleno.datacollector.config.DataFormatEnum
import com.obleno.datacollector.internal.model.AdInfoModel
import com.obleno.datacollector.internal.model.HeaderFieldsModel
import com.obleno.datacollector.internal.model.PollingEndpointModel
import com.obleno.datacollector.internal.model.PrivacyRegulationsModel
import com.obleno.obfuscated.config.AnalyticsConfigManager
import com.obleno.obfuscated.datacollector.DataCollector
import com.obleno.obfuscated.context.SdkContext
import com.obleno.obfuscated.device2.HttpRequest
import com.obleno.obfuscated.device2.HttpConstants
import com.obleno.obfuscated.logging.Logger
import com.obleno.obfuscated.modules2.AdData2
import com.obleno.obfuscated.permissions.PermissionChecker
import com.obleno.obfuscated.util.concatStrings
import com.obleno.obfuscated.zcconfig.ConfigUpdateType
import com.obleno.obfuscated.zcconfig.ConfigListener
import com.obleno.obfuscated.zcconfig.ZcConfigManager
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The four constructor properties are mutable and are read on every poll or reschedule, so
 * changing them affects the next run rather than one already in progress.
 */
internal class PollingManager(
    var currentAd: AdData2?,
    var listenerId: String?,
    var limitAdTracking: Boolean,
    var breakState: PollingCollector.BreakState
) {
    companion object {
        /**
         * Shared by every PollingManager instance; the Moshi adapter is built once, using
         * reflection-based Kotlin support.
         */
        val launcher: Launcher = Launcher()
        val pollingAdapter: JsonAdapter<PollingEndpointModel> = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(PollingEndpointModel::class.java)
    }

    class Launcher {
        fun launch(adData: AdData2?,
                   listenerId: String?,
                   limitAdTracking: Boolean,
                   dataFormat: DataFormatEnum,
                   blockCallback: (Boolean, Map<String, String>, ByteArray) -> Unit) {
            // Both the success and failure callbacks run on the main dispatcher. Any exception
            // thrown while building the payload inside the IO block lands in the catch below.
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    val (headers, bytes) = withContext(Dispatchers.IO) {
                        // Tries the sdk BuildConfig's VERSION_NAME, then the core BuildConfig's,
                        // then falls back to "UNKNOWN". Each lookup catches its own exception, so
                        // a missing class only moves on to the next step.
                        val buildConfigVersionName: String = try {
                            Class.forName("com.obleno.sdk.BuildConfig")
                                .getDeclaredField("VERSION_NAME").get(null) as String?
                        } catch (e: Exception) {
                            null
                        } ?: run {
                            try {
                                Class.forName("com.ad.core.BuildConfig")
                                    .getDeclaredField("VERSION_NAME").get(null) as String?
                            } catch (e: Exception) {
                                null
                            }
                        } ?: "UNKNOWN"

                        val timestamp = System.currentTimeMillis()

                        val gdprConsentValue = AnalyticsConfigManager.gdprConsent.rawValue
                        val ccpaConsentValue = AnalyticsConfigManager.ccpaConfig.stringValue()

                        // Ad info is included only when an ad exists and its duration is non-null;
                        // the duration is multiplied by 1000 and converted to Long, so 15 becomes
                        // 15000.
                        val adInfo: AdInfoModel? = adData?.let {
                            val adDuration = it.duration
                            if (adDuration != null) {
                                AdInfoModel(
                                    (adDuration * 1000).toLong(),
                                    it.id ?: "unknown",
                                    timestamp
                                )
                            } else {
                                null
                            }
                        }

                        // Without an application context, the payload carries a null permission
                        // string.
                        val permissionString = if (SdkContext.appContext != null) {
                            PermissionChecker.buildPermissionString()
                        } else {
                            null
                        }

                        val listenerIdSafe = listenerId ?: ""
                        val playerId = AnalyticsConfigManager.playerId ?: "UNKNOWN"
                        val installationId = ZcConfigManager.installationId ?: ""

                        // These values mirror HeaderFieldsModel below, with SchemaVersion "2"
                        // matching the model's 2. Content-Type follows dataFormat, which also
                        // picks the body encoding below.
                        val headers = mapOf(
                            "ListenerID" to listenerIdSafe,
                            "LimitAdTracking" to limitAdTracking.toString(),
                            "PlayerID" to playerId,
                            "InstallationID" to installationId,
                            "SchemaVersion" to "2",
                            "ClientVersion" to buildConfigVersionName,
                            "Timestamp" to timestamp.toString(),
                            "GDPRConsentValue" to gdprConsentValue,
                            "CCPAConsentValue" to ccpaConsentValue,
                            "Content-Type" to dataFormat.contentType
                        )

                        val headerFieldsModel = HeaderFieldsModel(
                            listenerIdSafe,
                            limitAdTracking,
                            playerId,
                            installationId,
                            2,
                            buildConfigVersionName,
                            timestamp,
                            PrivacyRegulationsModel(
                                gdprConsentValue,
                                ccpaConsentValue
                            )
                        )

                        // Each DeviceInfoCollector call receives appContext as it is, which may be
                        // null.
                        val wifiInfo = DeviceInfoCollector.instance.getWifiInfo(SdkContext.appContext)

                        val mic = DeviceInfoCollector.instance.getMicrophoneAuthorization(SdkContext.appContext)

                        val outputInfo = DeviceInfoCollector.instance.getAudioOutput(SdkContext.appContext)

                        val battery = DeviceInfoCollector.instance.getBatteryInfo(SdkContext.appContext)

                        val bt = DeviceInfoCollector.instance.getBluetoothInfo(SdkContext.appContext)

                        val brightness = DeviceInfoCollector.instance.getScreenBrightness(SdkContext.appContext)

                        val uiMode = DeviceInfoCollector.instance.getUiModeType(SdkContext.appContext)

                        val audioSession = DeviceInfoCollector.instance.getAudioSession(SdkContext.appContext)

                        // Null when DataCollector has no activityTransitionManager.
                        val activities = DataCollector.instance.activityTransitionManager?.takeLastActivities()

                        val pollingEndpointModel = PollingEndpointModel(
                            headerFieldsModel,
                            wifiInfo,
                            mic,
                            outputInfo,
                            battery,
                            bt,
                            adInfo,
                            brightness,
                            uiMode,
                            audioSession,
                            activities,
                            permissionString
                        )

                        // Exhaustive over the two formats: JSON goes through the shared Moshi
                        // adapter, and PROTOBUF uses the model's protoStructure.
                        val bytes: ByteArray = when (dataFormat) {
                            DataFormatEnum.JSON -> pollingAdapter.toJson(pollingEndpointModel).toByteArray()
                            DataFormatEnum.PROTOBUF -> {
                                pollingEndpointModel.protoStructure
                                    ?.toByteArray()
                                    ?: "".toByteArray()
                            }
                        }

                        Pair(headers, bytes)
                    }

                    // Reached only after the IO block returns, so headers and bytes are complete
                    // here.
                    blockCallback(true, headers, bytes)
                } catch (e: Exception) {
                    blockCallback(false, emptyMap(), byteArrayOf())
                }
            }
        }

    }


    /**
     * Stays null until a config supplies baseURL; poll refuses to run while it is null.
     */
    private var baseUrl: String? = null
    private var pollingConfig: ConfigPolling = ConfigPolling()
    /**
     * Lets setPollingActive ignore calls that repeat the current state.
     */
    private var pollingActive: Boolean = false


    /**
     * A missing or differently typed "dataCollector" module falls back to a default
     * ConfigDataCollector.
     */
    private val configListener = object :
        ConfigListener {
        override fun onConfigUpdated(config: ZCConfig, eventType: ConfigUpdateType) {
            val module = config.modules["dataCollector"]
            val pollingConfigModule = (module as? ConfigDataCollector) ?: ConfigDataCollector()

            applyConfig(pollingConfigModule)
        }
    }


    /**
     * Bound to the main looper, so pollingTask and every repost run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Each run polls first and then reposts itself. Intervals are multiplied by 1000 for
     * postDelayed's milliseconds, so an adBreakInterval of 5 gives 5000. For any other breakState
     * nothing is posted, which ends the loop.
     */
    private val pollingTask = object : Runnable {
        override fun run() {
            // The result of a scheduled poll is discarded.
            poll(IgnoreResultCallback)

            when (breakState) {
                PollingCollector.BreakState.INSIDE_AD_BREAK -> {
                    handler.postDelayed(
                        this,
                        (pollingConfig.adBreakInterval * 1000).toLong()
                    )
                }
                PollingCollector.BreakState.OUTSIDE_AD_BREAK -> {
                    handler.postDelayed(
                        this,
                        (pollingConfig.uploadInterval * 1000).toLong()
                    )
                }
                else -> {}
            }
        }
    }

    private object IgnoreResultCallback : (Boolean) -> Unit {
        override fun invoke(result: Boolean) {
        }
    }


    /**
     * Applies the current config before registering the listener, so fields are set even if no
     * update ever arrives.
     */
    init {
        ZcConfigManager.let {
            val config = it.config

            val pollingConfigModule = config.modules["dataCollector"].let { module ->

                module as? ConfigDataCollector
            } ?: ConfigDataCollector()

            applyConfig(pollingConfigModule)
            it.addListener(configListener)
        }
    }

    /**
     * Removing the listener keeps further config updates from touching this instance, and any
     * pending pollingTask is cancelled.
     */
    fun stop() {
        ZcConfigManager.removeListener(configListener)
        handler.removeCallbacks(pollingTask)
    }

    private fun applyConfig(config: ConfigDataCollector) {
        Logger.debug("Collector", "polling enabled:"+ config.enabled.toString())
        baseUrl = config.baseURL
        pollingConfig = config.endpoints.polling
    }

    /**
     * Removing callbacks before posting keeps at most one pending pollingTask. Deactivating only
     * removes it. For a breakState that is neither inside nor outside an ad break, pollingActive
     * becomes true but nothing is scheduled.
     */
    fun setPollingActive(active: Boolean) {
        if (pollingActive == active) {
            return
        }
        pollingActive = active

        // Stop the current polling task
        handler.removeCallbacks(pollingTask)

        if (active) {
            // The interval depends on the breakState
            val postDelay = when (breakState) {
                PollingCollector.BreakState.OUTSIDE_AD_BREAK -> {
                    pollingConfig.uploadInterval
                }
                PollingCollector.BreakState.INSIDE_AD_BREAK -> {
                    pollingConfig.adBreakInterval
                }
                else -> return
            }

            handler.postDelayed(pollingTask, (postDelay * 1000).toLong())
        }
    }


    /**
     * A null baseUrl reports MALFORMED_URL and completes with false. A disabled config completes
     * with false without any event. Otherwise the willStart event is sent and the upload is
     * started asynchronously.
     */
    fun poll(completionBlock: (Boolean) -> Unit) {
        // We should have an url, `enabled` should be true.
        if (baseUrl == null) {

            DataCollector.instance.sendErrorEvent(SDKError.SDKErrorCode.MALFORMED_URL, "polling")

            completionBlock(false)

            return
        }
        // Check if we're enabled, if not, simply call the callback with false
        if (!pollingConfig.enabled) {
            completionBlock(false)

            return
        }
        // Send event willStart
        DataCollector.instance.sendWillStartEvent("polling")
        // Ensure base URL has a trailing slash if needed
        // Kotlin's `baseUrl!!` because we've checked for null above
        var url = baseUrl!!
        // Add trailing slash
        if (url.isNotEmpty() && url.last() != '/') {
            // For example, "base" becomes "base/", while an empty URL stays unchanged.
            url += "/"
        }

        // Returns immediately; completionBlock is called later through PollingPayloadSendHandler.
        launcher.launch(
            adData = currentAd,
            listenerId = listenerId,
            limitAdTracking = limitAdTracking,
            dataFormat = pollingConfig.dataFormat,
            blockCallback = PollingPayloadSendHandler(url, completionBlock),
        )
    }
}

// Posts the serialized polling payload, or reports a serialization failure.
internal class PollingPayloadSendHandler(
    val url: String,
    val completionBlock: (Boolean) -> Unit
) : (Boolean, Map<String, String>, ByteArray) -> Unit {
    override fun invoke(
        success: Boolean,
        headers: Map<String, String>,
        body: ByteArray
    ) {
        if (success) {
            // url already has its trailing slash from poll, and concatStrings appends "polling" to
            // it.
            val fullUrl = StringBuilder().concatStrings(url, "polling")
            HttpRequest(
                fullUrl,
                HttpConstants.Method.POST,
                headers,
                body,
                60000
            ).execute(PollingSendResultHandler(this))
        } else {
            // No request is made when serialization failed; the error event is sent before
            // completing with false.
            DataCollector.instance.sendErrorEvent(SDKError.SDKErrorCode.BAD_DATA_AFTER_SERIALIZATION, "polling")
            completionBlock(false)
        }
    }
}
