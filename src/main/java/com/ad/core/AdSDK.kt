package com.ad.core

import android.content.Context
import com.ad.core.analytics.AnalyticsCollector
import com.ad.core.cache.CacheManager
import com.ad.core.companion.AdCompanionOptions
import com.obleno.obfuscated.config.AnalyticsConfigManager
import com.obleno.obfuscated.context.SdkContext
import com.obleno.obfuscated.datacollector.DataCollector
import com.obleno.obfuscated.manager2.InteractivityManager
import com.obleno.obfuscated.modules.ModuleFactory
import com.obleno.obfuscated.modules2.ModuleRegistry
import com.obleno.obfuscated.zcconfig.ZcConfigManager
import com.obleno.omsdk.plugin.OmsdkPlugin

/**
 * The SDK's start. An app calls [initialize] before anything else, and [release] when it needs
 * no more ads.
 */
object AdSDK {
    /** Where the app adds its own analytics connectors; null before [initialize]. */
    val analyticsCollector: AnalyticsCollector?
        get() = SdkContext.analyticsDispatcher

    /** What the app tells the SDK about its own content playback, read by the VAST macros. */
    var integratorContext: IntegratorContext?
        get() = SdkContext.integratorContext
        set(value) { SdkContext.integratorContext = value }

    /**
     * Starts the SDK: the modules are registered before the remote config is first read, and
     * those that it enables are started once it has been fetched (or read from its cache).
     */
    fun initialize(context: Context, installationId: String?, playerId: String) {
        // A repeated start stops the modules first, so that they attach to the ad events again.
        ModuleRegistry.stopAll()
        SdkContext.initialize(context)
        // A start after release() rebuilds the asset cache that release() cleaned up.
        if (CacheManager.downloadManager == null) CacheManager.reinit()
        ModuleRegistry.register(OmsdkPlugin)
        ModuleRegistry.register(InteractivityManager)
        ModuleRegistry.register(DataCollector.instance)
        AnalyticsConfigManager.start(playerId)
        ZcConfigManager.readCache()
        ZcConfigManager.fetchConfig(installationId) { ModuleRegistry.startEnabledModules(ModuleFactory) }
    }

    /** The companion options that AdCompanionView follows; call after [initialize]. */
    fun registerCompanion(adCompanionOptions: AdCompanionOptions) {
        SdkContext.registerCompanion(adCompanionOptions)
    }

    fun release() {
        ModuleRegistry.stopAll()
        ZcConfigManager.reset()
        AnalyticsConfigManager.stop()
        CacheManager.cleanup()
        SdkContext.reset()
    }
}
