/*
 * Posts the query parameters of an ad request URL as the "selfDeclared" collector through
 * CollectorUpload. It uses the base URL and endpoint settings that configure stores on each remote
 * config update. The caller passes the advertising id and the limit-ad-tracking flag in directly.
 */
package com.obleno.obfuscated.device

import android.net.Uri
import com.obleno.core.zc.model.ZCConfig
import com.obleno.datacollector.config.ConfigDataCollector
import com.obleno.datacollector.config.ConfigSelfDeclared
import com.obleno.datacollector.internal.model.SelfDeclaredEndpointModel
import com.obleno.obfuscated.logging.Logger
import com.obleno.obfuscated.zcconfig.ConfigListener
import com.obleno.obfuscated.zcconfig.ConfigUpdateType

/**
 * What the app declares in its ad requests: the query parameters of each ad request URL, which
 * AdUrlBuilder sends on the message bus ("urlDecorate"), posted to <baseURL>/selfDeclared.
 */
class SelfDeclaredCollector {
    private var config: ConfigSelfDeclared = ConfigSelfDeclared()
    private var baseUrl: String? = null

    val configListener: ConfigListener = object : ConfigListener {
        override fun onConfigUpdated(config: ZCConfig, eventType: ConfigUpdateType) {
            configure(config.modules["dataCollector"] as? ConfigDataCollector ?: ConfigDataCollector())
        }
    }

    fun configure(config: ConfigDataCollector) {
        Logger.debug("Collector", "selfDeclared enabled:${config.enabled}")
        baseUrl = config.baseURL
        this.config = config.endpoints.selfDeclared
    }

    fun collectSelfDeclared(uriString: String, advertisingID: String?, isLimitAdTrackingEnabled: Boolean, callback: (Boolean) -> Unit) {
        val uri = Uri.parse(uriString)
        // Each parameter name maps to its first value, so "a=1&a=2" gives a to "1", and a null
        // value becomes an empty string.
        CollectorUpload.send(baseUrl, config.enabled, "selfDeclared", advertisingID, isLimitAdTrackingEnabled, { fields ->
            SelfDeclaredEndpointModel(fields, uri.queryParameterNames.associateWith { uri.getQueryParameter(it) ?: "" })
        }, callback)
    }
}
