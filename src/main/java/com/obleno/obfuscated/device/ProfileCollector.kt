/*
 * Builds the device and app profile and posts it through CollectorUpload as the "profile"
 * collector. configure, called directly or from configListener on each remote config update,
 * stores the base URL and profile endpoint settings. collect reads them later, on an IO coroutine,
 * once the advertising id task answers. profileData is filled as a side effect of building the
 * body, so it changes only when an upload gets past the URL and enabled checks.
 */
package com.obleno.obfuscated.device

import android.os.Build
import com.obleno.core.zc.model.ZCConfig
import com.obleno.datacollector.config.ConfigDataCollector
import com.obleno.datacollector.config.ConfigProfile
import com.obleno.datacollector.internal.model.HeaderFieldsModel
import com.obleno.datacollector.internal.model.ProfileEndpointModel
import com.obleno.obfuscated.context.AdvertisingIdCallbackTask
import com.obleno.obfuscated.context.SdkContext
import com.obleno.obfuscated.logging.Logger
import com.obleno.obfuscated.zcconfig.ConfigListener
import com.obleno.obfuscated.zcconfig.ConfigUpdateType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Locale
import java.util.TimeZone

/** The device and app profile, posted to <baseURL>/profile once per process. */
class ProfileCollector {
    var profileConfig: ConfigProfile = ConfigProfile()
    /** The last profile built for an upload. */
    var profileData: ProfileEndpointModel? = null
    private var baseUrl: String? = null

    val configListener: ConfigListener = object : ConfigListener {
        override fun onConfigUpdated(config: ZCConfig, eventType: ConfigUpdateType) {
            // A config with no dataCollector module of this type falls back to a default
            // ConfigDataCollector.
            configure(config.modules["dataCollector"] as? ConfigDataCollector ?: ConfigDataCollector())
        }
    }

    fun configure(config: ConfigDataCollector) {
        Logger.debug("Collector", "profile enabled:${config.enabled}")
        baseUrl = config.baseURL
        profileConfig = config.endpoints.profile
    }

    fun collect(callback: (Boolean) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            AdvertisingIdCallbackTask { advertisingId, limitAdTracking ->
                CollectorUpload.send(baseUrl, profileConfig.enabled, "profile", advertisingId, limitAdTracking,
                    { fields -> buildProfile(fields).also { profileData = it } }, callback)
            }.run()
        }
    }

    private fun buildProfile(headerFields: HeaderFieldsModel): ProfileEndpointModel {
        val context = SdkContext.appContext
        // A failed package lookup leaves the app version null rather than failing the upload.
        val appVersion = try {
            context?.let { it.packageManager.getPackageInfo(it.packageName, 0).versionName }
        } catch (e: Exception) {
            null
        }
        val metrics = context?.resources?.displayMetrics
        return ProfileEndpointModel(
            headerFields, Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, context?.packageName, appVersion,
            Locale.getDefault().toLanguageTag(), TimeZone.getDefault().id, metrics?.widthPixels, metrics?.heightPixels
        )
    }
}
