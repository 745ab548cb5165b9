/*
 * Collects device and app details for analytics JSON; each default is read from the running device
 * when an instance is built without that value.
 */
package com.obleno.core.analytics.internal.model

import android.content.pm.PackageManager
import android.os.Build
import com.obleno.obfuscated.context.SdkContext
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.TimeZone

@JsonClass(generateAdapter = true)
data class EndpointDemographic(
    @Json(name = "Make")
    val make: String? = Build.MANUFACTURER,
    @Json(name = "Model")
    val model: String? = Build.MODEL,
    @Json(name = "ModelVersion")
    val modelVersion: String? = Build.PRODUCT,
    @Json(name = "Timezone")
    val timeZone: String? = TimeZone.getDefault().id,
    @Json(name = "AppVersion")
    val appVersion: String? =
        SdkContext.appContext?.let { context ->
            try {
                // Only versionName is used from the package info. Any exception, such as the
                // package not being found, leaves AppVersion null, and a missing app context also
                // gives null.
                val pInfo = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_META_DATA)
                pInfo.versionName
            } catch (e: Exception) {
                null
            }
        },
    @Json(name = "Platform")
    val platform: String? = "Android",
    @Json(name = "PlatformVersion")
    val platformVersion: String? = Build.VERSION.SDK_INT.toString()
)
