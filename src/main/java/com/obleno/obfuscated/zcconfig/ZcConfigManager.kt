/*
 * Holds the current ZCConfig and keeps it in step with a per-installation JSON document fetched
 * over HTTP and cached in shared preferences. readCache first installs the registered modules'
 * default configs and then any cached copy. fetchConfig replaces the config with the parsed server
 * response, caches the raw JSON and notifies weakly held listeners, whether the fetch worked or
 * not. Every parsed config has its numeric limits clamped, and each module section is decoded into
 * its module's config class and validated. Each load outcome is reported as an analytics event
 * through the SDK's dispatcher.
 */
package com.obleno.obfuscated.zcconfig

import android.content.Context
import com.ad.core.analytics.AnalyticsCollector
import com.ad.core.analytics.AnalyticsEvent
import com.ad.core.utils.ResultIO
import com.ad.core.utils.SDKError
import com.obleno.core.zc.internal.AnalyticsLevelMoshiAdapter
import com.obleno.core.zc.model.ZCConfig
import com.obleno.core.zc.model.ZCConfigGeneral
import com.obleno.core.zc.model.ZCConfigLocation
import com.obleno.core.zc.model.ZCConfigMotionActivity
import com.obleno.obfuscated.context.SdkContext
import com.obleno.obfuscated.device2.HttpConstants
import com.obleno.obfuscated.device2.HttpRequest
import com.obleno.obfuscated.logging.Logger
import com.obleno.obfuscated.modules2.ModuleRegistry
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.lang.ref.WeakReference
import kotlin.reflect.full.createInstance

/**
 * The config URL for an installation id; a setting so that tests can point it at a local server.
 * Outside the object, so that a test sets it without touching the object before the SDK's start.
 */
internal var configUrlFormat = "https://zc.obleno.com/adsdk/%s.json"

internal object ZcConfigManager {

    var config: ZCConfig = ZCConfig()
        private set
    var installationId: String? = null
        private set
    /**
     * Starts at 0 and grows on every fetchConfig call, so only the very first call notifies with
     * INITIALIZED. reset does not rewind it.
     */
    private var requestCounter = 0
    /**
     * Kept so that a newer fetch or a reset can cancel a request that is still running.
     */
    private var currentRequest: HttpRequest? = null
    private val listeners: MutableList<WeakReference<ConfigListener>> = mutableListOf()
    /**
     * Shared by parseConfig and buildModules. The analytics-level adapter is added before the
     * reflective Kotlin factory, so Moshi consults it first for the types it handles.
     */
    private val moshi: Moshi = Moshi.Builder().add(AnalyticsLevelMoshiAdapter()).add(KotlinJsonAdapterFactory()).build()

    /** Puts the defaults of the registered modules in force, then the cached copy; each start calls it. */
    fun readCache() {
        // Defaults go in first, so a missing or unreadable cache still leaves a module config for
        // each module whose default could be created.
        config = ZCConfig(modules = defaultModules())
        Logger.debug("ZcConfig", "ZC-default")
        val preferences = SdkContext.appContext?.getSharedPreferences("zc.json", Context.MODE_PRIVATE)
        if (preferences != null) {
            val storedConfig = preferences.getString("zcConfig", null)
            if (storedConfig != null) {
                // parseConfig returns null for bad JSON, and that case is reported with the same
                // error code as a missing entry.
                parseConfig(storedConfig)?.let { cachedConfig ->
                    Logger.debug("ZcConfig", "ZC from Cache")
                    config = fillMissingModules(cachedConfig)
                    // installationId is null until a fetch succeeds, in which case the event
                    // carries no installation id.
                    logLoadSuccess(true, installationId)
                } ?: logLoadError(
                    true,
                    installationId,
                    SDKError.SDKErrorCode.ZC_SHARED_PREFERENCES_NOT_FOUND
                )
            } else {
                logLoadError(
                    true,
                    installationId,
                    SDKError.SDKErrorCode.ZC_SHARED_PREFERENCES_NOT_FOUND
                )
            }
        } else {
            logLoadError(true, installationId, SDKError.SDKErrorCode.ZC_SHARED_PREFERENCES_NOT_FOUND)
        }
    }

    /**
     * Builds a module map keyed by each registered module's name. It takes the given config's
     * entry when there is one and a fresh default otherwise, and drops entries whose names are not
     * registered. For example, with a cache holding only a and modules a and b registered, the
     * result keeps the cached a and adds a default b.
     */
    fun fillMissingModules(config: ZCConfig): ZCConfig {
        val newModules: MutableMap<String, Any> = mutableMapOf()
        ModuleRegistry.modules.values.forEach { module ->
            try {
                // createInstance needs a constructor with no required parameters. If it throws,
                // that module gets no entry at all.
                newModules[module.name] = config.modules[module.name] ?: module.configClass.createInstance()
            } catch (_: Exception) {
                // Modules whose config can't be created are left out
            }
        }
        return ZCConfig(
            general = config.general,
            modules = newModules,
            analytics = config.analytics
        )
    }

    fun parseConfig(jsonString: String): ZCConfig? {
        return try {
            val jsonAdapter = moshi.adapter(ZCConfig::class.java)
            jsonAdapter.fromJson(jsonString)?.let {
                // Clamped into 0..20, so 25 becomes 20 and -3 becomes 0.
                val maxPrecisionDecimals = it.general.location.maxPrecisionDecimals.coerceAtMost(20).coerceAtLeast(0)
                // Clamped into 0..100 in the same way, so 250 becomes 100.
                val maxNumberOfActivities = it.general.motionActivity.maxNumberOfActivities.coerceAtMost(100).coerceAtLeast(0)
                // Rebuilt with the clamped values and with typed module configs in place of the
                // raw JSON maps.
                ZCConfig(
                    general = ZCConfigGeneral(
                        location = ZCConfigLocation(
                            enabled = it.general.location.enabled,
                            maxPrecisionDecimals = maxPrecisionDecimals
                        ),
                        motionActivity = ZCConfigMotionActivity(
                            maxNumberOfActivities = maxNumberOfActivities
                        )
                    ),
                    modules = it.buildModules(),
                    analytics = it.analytics
                )
            }
        } catch (e: Exception) {
            // Any exception during decoding or validation, including one from a module's
            // validateConfig, yields null rather than a partial config.
            return null
        }
    }

    /**
     * The ZCConfig adapter leaves each module section as a generic map. This re-serializes that
     * map to JSON and decodes it again as the module's own config class. A section that is absent,
     * is not an object or decodes to null gives no entry, whereas fillMissingModules would supply
     * a default.
     */
    private fun ZCConfig.buildModules(): Map<String, Any> {
        val newModules = mutableMapOf<String, Any>()
        ModuleRegistry.modules.values.forEach { module ->
            (modules[module.name] as? Map<*, *>)
                ?.let { moshi.adapter<Map<*, *>>(
                    Types.newParameterizedType(
                    Map::class.java, String::class.java, Any::class.java)).toJson(it) }
                ?.let { moshi.adapter(module.configClass.java).fromJson(it) }
                ?.let { newModules[module.name] = module.validateConfig(it) }
        }
        return newModules.toMap()
    }

    private fun defaultModules(): Map<String, Any> {
        val newModules = mutableMapOf<String, Any>()
        ModuleRegistry.modules.values.forEach { module ->
            try {
                newModules[module.name] = module.configClass.createInstance()
            } catch (e: Exception) {
            }
        }
        return newModules.toMap()
    }

    /**
     * Cancels any request still running, drops every listener and the installation id, and
     * restores the defaults. requestCounter is left as it is, so a fetch after reset reports
     * UPDATED.
     */
    fun reset() {
        currentRequest?.cancel()
        currentRequest = null
        synchronized(listeners) {
            listeners.clear()
        }
        installationId = null
        config = ZCConfig()
        config.modules = defaultModules()
    }

    private fun notifyListeners(requestId: Int) {
        // requestId 0 belongs only to the first fetchConfig call since the object was loaded.
        val updateType = if (requestId == 0) ConfigUpdateType.INITIALIZED else ConfigUpdateType.UPDATED
        Logger.debug("ZcConfig", config.toString())
        synchronized(listeners) {
            // A copy is iterated, so a listener may add or remove listeners from its callback.
            listeners.toList().forEach {
                // Cleared references are skipped here; only pruneListeners removes them.
                it.get()?.onConfigUpdated(config, updateType)
            }
        }
    }

    /**
     * Calls completion exactly once, with true only when the response parsed and was installed.
     * With a null id no request is made, but listeners are still notified.
     */
    fun fetchConfig(id: String?, completion: ((Boolean) -> Unit)? = null) {
        // This counter is used to differentiate between the very first call (which triggers the initialized event)
        // and subsequent calls (which trigger the updated event)
        val requestId = requestCounter++
        id?.let {
            val url = String.format(configUrlFormat, id)
            currentRequest?.cancel()
            val request = HttpRequest(url, HttpConstants.Method.GET, null, null, 3000)
            currentRequest = request
            request.execute { _, result ->
                val success = if (result is ResultIO.Success) result.success as Pair<*, *>? else null
                val newConfig =
                    if (success != null) parseConfig(success.first as String) else null
                // A response that fails to parse is handled like a failed request: the config is
                // unchanged, but listeners are still notified.
                if (success != null && newConfig != null) {
                    config = newConfig
                    installationId = id
                    Logger.debug("ZcConfig", "ZC-from-server")
                    // The raw body is cached rather than the clamped config, so readCache parses
                    // it again and the same clamping and validation apply.
                    saveToCache(success.first as String)
                    notifyListeners(requestId)
                    completion?.invoke(true)
                    logLoadSuccess(false, id)
                    return@execute
                }
                // A body that failed to parse carries no SDKError, so it is reported as UNDEFINED.
                val error = result.failure as? SDKError
                logLoadError(false, id, error?.sdkErrorCode ?: SDKError.SDKErrorCode.UNDEFINED)
                notifyListeners(requestId)
                completion?.invoke(false)
            }
        } ?: run {
            // The event carries the id from the last successful fetch, if there was one.
            logLoadError(false, installationId, SDKError.SDKErrorCode.MISSING_INSTALLATION_ID)
            notifyListeners(requestId)
            completion?.invoke(false)
        }
    }

    private fun logLoadSuccess(fromCache: Boolean, installationId: String?) {
        var payload = mutableMapOf<String, Any>("fromCache" to fromCache)
        installationId?.let {
            payload["installationId"] = it
        }
        val event = AnalyticsEvent("zc-load-ok", "ZC", AnalyticsCollector.Level.INFO, payload)
        SdkContext.analyticsDispatcher?.dispatch(event)
    }

    private fun logLoadError(fromCache: Boolean, installationId: String?, errorCode: SDKError.SDKErrorCode) {
        var payload = mutableMapOf<String, Any>(
            "fromCache" to fromCache,
            "error" to errorCode.rawValue.toString()
        )
        installationId?.let {
            payload["installationId"] = it
        }
        val event = AnalyticsEvent("zc-load-error", "ZC", AnalyticsCollector.Level.ERROR, payload)
        SdkContext.analyticsDispatcher?.dispatch(event)
    }

    /**
     * Returns false when an equal listener is already registered, so the same listener is never
     * held twice.
     */
    fun addListener(listener: ConfigListener): Boolean {
        pruneListeners()
        synchronized(listeners) {
            return listeners.firstOrNull { it.get() == listener }?.let {
                false
            } ?: run {
                listeners.add(WeakReference(listener))
                true
            }
        }
    }

    private fun pruneListeners() {
        synchronized(listeners) {
            val oldListeners = mutableListOf<WeakReference<ConfigListener>>()
            // Iterates over a copy, so removing entries from listeners does not disturb the loop.
            oldListeners.addAll(listeners)
            oldListeners.forEach {
                if (it.get() == null) {
                    listeners.remove(it)
                }
            }
        }
    }

    /**
     * Rebuilds the list without any entry equal to the listener and returns whether one was found.
     */
    fun removeListener(listener: ConfigListener): Boolean {
        pruneListeners()
        var removed = false
        synchronized(listeners) {
            val newListeners = mutableListOf<WeakReference<ConfigListener>>()
            listeners.forEach {
                if (it.get() == listener) {
                    removed = true
                } else {
                    newListeners.add(it)
                }
            }
            listeners.clear()
            listeners.addAll(newListeners)
        }
        return removed
    }

    private fun saveToCache(configJson: String): Boolean {
        // commit writes synchronously and returns whether the write succeeded. The method also
        // returns false when there is no app context.
        return SdkContext.appContext?.getSharedPreferences("zc.json", Context.MODE_PRIVATE)
            ?.edit()
            ?.putString("zcConfig", configJson)
            ?.commit() ?: false
    }

}
