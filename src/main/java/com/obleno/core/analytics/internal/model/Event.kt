/*
 * Holds one analytics event and its JSON key names: the event type and timestamp are required,
 * while attributes, metrics, app and SDK details and an optional Session default to null when
 * absent.
 */
package com.obleno.core.analytics.internal.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Event(
        @Json(name = "EventType")
        val eventType: String,
        @Json(name = "Attributes")
        val attributes: Map<String, Any>? = null,
        @Json(name = "Metrics")
        val metrics: Map<String, Any>? = null,
        @Json(name = "Timestamp")
        val timestamp: String,
        @Json(name = "ClientSdkVersion")
        val clientSdkVersion: String? = null,
        @Json(name = "AppPackageName")
        val appPackageName: String? = null,
        @Json(name = "AppTitle")
        val appTitle: String? = null,
        @Json(name = "AppVersionCode")
        val appVersionCode: String? = null,
        @Json(name = "SdkName")
        val sdkName: String? = null,
        @Json(name = "Session")
        val session: Session? = null
)
