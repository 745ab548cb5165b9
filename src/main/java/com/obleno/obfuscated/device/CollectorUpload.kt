/*
 * send checks the base URL and the enabled flag, builds the header fields and lets the caller's
 * body function turn them into the payload. It then serialises the payload with Moshi and runs an
 * HttpRequest whose completion reports the outcome. The callback is called once on every path:
 * with true on an HTTP success, and with false for a missing URL, a disabled collector, a
 * serialisation failure or an HTTP failure.
 */
package com.obleno.obfuscated.device

import com.ad.core.utils.ResultIO
import com.ad.core.utils.SDKError
import com.obleno.datacollector.internal.model.HeaderFieldsModel
import com.obleno.datacollector.internal.model.PrivacyRegulationsModel
import com.obleno.obfuscated.config.AnalyticsConfigManager
import com.obleno.obfuscated.datacollector.DataCollector
import com.obleno.obfuscated.device2.HttpConstants
import com.obleno.obfuscated.device2.HttpRequest
import com.obleno.obfuscated.zcconfig.ZcConfigManager
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

/**
 * Posts one body of the profile, tracking or self-declared collector as JSON to
 * <baseURL>/<collector>, with the headers the dynamic and polling uploads send, and reports the
 * will-start, finished and error events under the collector's name.
 */
internal object CollectorUpload {
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    fun send(
        baseUrl: String?,
        enabled: Boolean,
        collector: String,
        listenerId: String?,
        limitAdTracking: Boolean,
        body: (HeaderFieldsModel) -> Any,
        callback: (Boolean) -> Unit
    ) {
        // A missing base URL reports MALFORMED_URL, while a disabled collector fails with no event
        // at all.
        if (baseUrl == null) {
            DataCollector.instance.sendErrorEvent(SDKError.SDKErrorCode.MALFORMED_URL, collector)
            callback(false)
            return
        }
        if (!enabled) {
            callback(false)
            return
        }
        DataCollector.instance.sendWillStartEvent(collector)
        // The slash is added only when missing, so "base" and "base/" both give "base/profile".
        val base = if (baseUrl.isNotEmpty() && baseUrl.last() != '/') "$baseUrl/" else baseUrl
        // The client version is read by reflection from the first of the two BuildConfig classes
        // that exists and has a string VERSION_NAME, and is "UNKNOWN" if neither does.
        val versionName = listOf("com.obleno.sdk.BuildConfig", "com.ad.core.BuildConfig").firstNotNullOfOrNull {
            try { Class.forName(it).getDeclaredField("VERSION_NAME").get(null) as? String } catch (e: Exception) { null }
        } ?: "UNKNOWN"
        val fields = HeaderFieldsModel(
            listenerId ?: "",
            limitAdTracking,
            AnalyticsConfigManager.playerId ?: "UNKNOWN",
            ZcConfigManager.installationId ?: "",
            2,
            versionName,
            System.currentTimeMillis(),
            PrivacyRegulationsModel(AnalyticsConfigManager.gdprConsent.rawValue, AnalyticsConfigManager.ccpaConfig.stringValue())
        )
        val headers = mapOf(
            "ListenerID" to fields.listenerID,
            "LimitAdTracking" to fields.limitAdTracking.toString(),
            "PlayerID" to fields.playerID,
            "InstallationID" to fields.installationID,
            "SchemaVersion" to fields.schemaVersion.toString(),
            "ClientVersion" to fields.clientVersion,
            "Timestamp" to fields.timestamp.toString(),
            "GDPRConsentValue" to fields.privacyRegulations.gdprConsentValue,
            "CCPAConsentValue" to fields.privacyRegulations.ccpaConsentValue,
            "Content-Type" to "application/json"
        )
        val bytes = try {
            // The caller's body function runs inside this try and the result is serialised as Any,
            // so Moshi picks the adapter at runtime. Any exception here ends the upload with
            // BAD_DATA_AFTER_SERIALIZATION before a request is made.
            moshi.adapter(Any::class.java).toJson(body(fields)).toByteArray()
        } catch (e: Exception) {
            DataCollector.instance.sendErrorEvent(SDKError.SDKErrorCode.BAD_DATA_AFTER_SERIALIZATION, collector)
            callback(false)
            return
        }
        HttpRequest(base + collector, HttpConstants.Method.POST, headers, bytes, 60000).execute { _, result ->
            if (result is ResultIO.Success) {
                DataCollector.instance.sendFinishedEvent(collector)
            } else {
                DataCollector.instance.sendErrorEvent((result.failure as? SDKError)?.sdkErrorCode, collector)
            }
            callback(result is ResultIO.Success)
        }
    }
}
