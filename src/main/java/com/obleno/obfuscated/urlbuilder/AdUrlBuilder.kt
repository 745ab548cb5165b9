/*
 * Assembles an ad request URI from a server address, optional path, zones, app and device state,
 * consent values and a stored session id, then completes it asynchronously. getUri writes
 * everything it gathers synchronously into one Uri.Builder and launches an advertising-id task on
 * an IO coroutine with a WearableCapabilityCallback. That callback adds the listener id and
 * ad-tracking flag, queries reachable watch capability through Play services and schedules a
 * main-thread timeout. sendUrl builds the URI, publishes it on the message bus and passes it to
 * the caller; a weak set of builders shared by every path lets only the first call per builder
 * through.
 */
package com.obleno.obfuscated.urlbuilder

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.pm.PackageInfoCompat
import com.ad.core.utils.SDKError
import com.obleno.core.adFetcher.OblenoAdZone
import com.obleno.core.privacy.CCPAConfig
import com.obleno.obfuscated.config.AnalyticsConfigManager
import com.obleno.obfuscated.permissions.PermissionChecker
import com.obleno.obfuscated.context.AdvertisingIdCallbackTask
import com.obleno.obfuscated.context.SdkContext
import com.obleno.obfuscated.device2.PermissionManager
import com.obleno.obfuscated.device2.SharedDefaults
import com.obleno.obfuscated.messaging2.MessageBus
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.Wearable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.util.Collections
import java.util.Random
import java.util.UUID
import java.util.WeakHashMap
import kotlin.math.abs

/**
 * Constructor values are read only by getUri; a server given as a full address keeps its own
 * scheme, path and query, which take precedence over scheme and path.
 */
class AdUrlBuilder(val scheme: String = "",
                   val zoneAlias: String? = null,
                   estimatedAdDuration: Double? = null,
                   val zones: Set<OblenoAdZone>? = null,
                   val companionZone: String? = null,
                   val tags: String? = null,
                   val referrer: String? = null,
                   val server: String = "",
                   val path: String? = null) {

    /**
     * Each value is the literal key passed to appendQueryParameter; the enum names themselves
     * never reach the request.
     */
    enum class QueryParam(val value: String) {
        ZONE_ALIAS("aw_0_1st.zonealias"),
        COMPANION_ZONE("aw_0_1st.companionzones"),
        REFERRER("aw_0_1st.referrer"),
        TAGS_ARRAY("tagsArray"),
        SESSION_ID("aw_0_1st.sessionid"),
        CB("aw_0_1st.cb"),
        SDK_VERSION("aw_0_1st.version"),
        LISTENER_ID("aw_0_awz.listenerid"),
        APP_VERSION("aw_0_awz.appVers"),
        LIMIT_AD_TRACKING("aw_0_req.lmt"),
        PLAYER_ID("aw_0_1st.playerId"),
        TIMESTAMP("aw_0_1st.ts"),
        GDPR("aw_0_req.gdpr"),
        CCPA("us_privacy"),
        APP_PERMISSIONS("aw_0_req.permissions"),
        CALENDAR_PERMISSION("calendar"),
        GPS_LAT("aw_0_1st.gpslat"),
        GPS_LONG("aw_0_1st.gpslong"),
        SUPPORT_STATUS("aw_0_1st.suppstatus"),
        BUNDLE_ID("aw_0_req.bundleId"),
        COMPANION_ADS("companionAds"),
        ZONES("aw_0_1st.adEvents"),
        SPEECH("speech"),
        SDKIAD("sdkiad"),
        CALL("call"),
        PASS("pkpass"),
        MIC("mic"),
        PHOTO("photoLib"),
        SKIP_AD("aw_0_ais.skipad"),
        WATCH_OPPORTUNITY("aw_0_req.wopp"),
        TAP_TAP_CAPABILITY("aw_0_req.tapOpp"),
        TAP_TAP_CAPABILITY_WATCH("aw_0_req.tapWOpp"),
        APP_STATE("aw_0_req.appState")
    }

    /**
     * Maps a status to one character: denied gives '0', granted '1', 10001 'N' and any other value
     * 'C'. In this class it is only called with a granted status, so every result it adds is '1'.
     */
    fun permissionCode(permissionsStatus: Int): Char {
        return when (permissionsStatus) {
            PackageManager.PERMISSION_DENIED -> '0'
            PackageManager.PERMISSION_GRANTED -> '1'
            10001 -> 'N'
            else -> 'C'
        }
    }

    fun appendLimitAdTracking(builder: Uri.Builder, isLimitAdTrackingEnabled: Boolean) {
        builder.appendQueryParameter(QueryParam.LIMIT_AD_TRACKING.value,
            if (isLimitAdTrackingEnabled) "1" else "0")
    }

    /**
     * When ad tracking is limited or no advertising id is known, a fresh random UUID is sent, so
     * such requests share no listener id across calls; otherwise the advertising id itself is
     * sent.
     */
    fun appendListenerId(builder: Uri.Builder, advertisingID: String?, limitAdTrackingEnabled: Boolean) {
        if (limitAdTrackingEnabled || advertisingID == null) {
            builder.appendQueryParameter(QueryParam.LISTENER_ID.value, UUID.randomUUID()
                .toString())
        } else {
            builder.appendQueryParameter(QueryParam.LISTENER_ID.value, advertisingID)
        }
    }

    /**
     * Receives the advertising-id result as (advertising id, limit flag) and completes the builder
     * handed over by getUri; it keeps callback so that every path that ends the request can pass
     * it to sendUrl.
     */
    class WearableCapabilityCallback(val adUrlBuilder: AdUrlBuilder, val builder: Uri.Builder, val callback: (Uri) -> Unit) : (String?, Boolean) -> Unit {

        override fun invoke(advertisingId: String?, isLimitAdTrackingEnabled: Boolean) {
            adUrlBuilder.appendListenerId(builder, advertisingId, isLimitAdTrackingEnabled)
            adUrlBuilder.appendLimitAdTracking(builder, isLimitAdTrackingEnabled)
            // Without an application context there is no capability client, so the URL is sent at
            // once.
            SdkContext.appContext?.let { context ->
                val task = Wearable.getCapabilityClient(context).getCapability("watch_client", CapabilityClient.FILTER_REACHABLE)
                task.addOnCompleteListener(WatchCapabilityListener(context, this, isLimitAdTrackingEnabled, advertisingId))
                task.addOnCanceledListener(CancelCallback(this, isLimitAdTrackingEnabled, advertisingId)) ?: run {
                    adUrlBuilder.sendUrl(builder, isLimitAdTrackingEnabled, advertisingId, callback)
                }
                // A watch, or Play services, that never answers must not hold the ad request.
                Handler(Looper.getMainLooper()).postDelayed({
                    // Runs on the main thread after WATCH_TIMEOUT_MS; if the URL was already sent,
                    // the set check in sendUrl turns this call into a no-op.
                    adUrlBuilder.sendUrl(builder, isLimitAdTrackingEnabled, advertisingId, callback)
                }, WATCH_TIMEOUT_MS)
            } ?: run {
                adUrlBuilder.sendUrl(builder, isLimitAdTrackingEnabled, advertisingId, callback)
            }
        }

    }

    /**
     * Because the set check comes first, later calls for the same builder return before build(),
     * so neither the message bus nor completionBlock sees a duplicate.
     */
    fun sendUrl(builder: Uri.Builder, isLimitAdTrackingEnabled: Boolean, advertisingId: String?,
                completionBlock: (Uri) -> Unit) {
        // Each request's URL goes out once: the first of the watch's answer, a failure, a cancel
        // or the timeout sends it.
        synchronized(sentBuilders) { if (!sentBuilders.add(builder)) return }
        val uri = builder.build()
        // The data collector receives the URI string, the flag and, when present, the advertising
        // id under fixed keys; the dispatch comes before completionBlock and runs on whatever
        // thread called sendUrl.
        val urlDecoratorDataDict = mutableMapOf<String, Any>("uriString" to uri.toString(),
            "isLimitAdTrackingEnabled" to isLimitAdTrackingEnabled)
        advertisingId?.let {
            urlDecoratorDataDict["advertisingID"] = it
        }
        MessageBus.instance.dispatch(listOf("obleno-data-collector"),"obleno-core", "urlDecorate", urlDecoratorDataDict)

        completionBlock(uri)
    }

    /**
     * Holds builders whose URL was already sent, compared with the equals that Uri.Builder
     * inherits from Object, so each builder instance is one entry; weak keys let finished builders
     * be collected. Access is guarded by synchronizing on the set itself.
     */
    private val sentBuilders: MutableSet<Uri.Builder> = Collections.newSetFromMap(WeakHashMap())

    /**
     * Returns nothing directly; completionBlock receives the URI later, from sendUrl.
     */
    fun getUri(completionBlock: (Uri) -> Unit) {
        // A server starting with "http" is taken as a full address; otherwise scheme is prefixed,
        // so scheme "https" and server "host" parse with https as scheme and host as authority.
        val stringUri = if (server.startsWith("http") || server.startsWith("https")) {
            server
        } else {
            "$scheme://$server"
        }
        val uri = Uri.parse(stringUri)
        val uriFinal = Uri.Builder()

        // Query pairs already in the server string are collected in order, one pair per repeated
        // value, and are re-added first so they precede every SDK parameter.
        val queries = mutableListOf<Pair<String, String>>()

        uri.let { u ->
            u.queryParameterNames.forEach { key ->
                u.getQueryParameters(key).let { values ->
                    if (values.isNotEmpty()) {
                        values.forEach { value ->
                            queries.add(key to value)
                        }
                    }
                }
            }
        }

        uriFinal.scheme(uri.scheme ?: scheme)
            .encodedAuthority(uri.encodedAuthority)
            .apply {
                uri.encodedFragment?.let {
                    encodedFragment(it)
                }
            }
            .apply {
                // A server without a path falls back to the path property; otherwise one leading
                // slash is dropped because appendEncodedPath inserts its own separator, so
                // "/v1/req" is appended as "v1/req" rather than giving a double slash.
                var uriPath = uri.encodedPath
                if (uriPath.isNullOrEmpty()) {
                    path?.let { appendEncodedPath(it) }
                } else {
                    if (uriPath.startsWith("/")) {
                        uriPath = uriPath.substring(1, uriPath.length)
                    }
                    appendEncodedPath(uriPath)
                }
            }

        queries.forEach { (key, value) ->
            uriFinal.appendQueryParameter(key, value)
        }
        // GDPR is added only when the consent object yields a string.
        AnalyticsConfigManager.gdprConsent.stringValue()?.let {
            uriFinal.appendQueryParameter(QueryParam.GDPR.value, it)
        }
        if (!tags.isNullOrEmpty()) {
            uriFinal.appendQueryParameter(QueryParam.TAGS_ARRAY.value, tags)
        }
        if (!zoneAlias.isNullOrEmpty()) {
            uriFinal.appendQueryParameter(QueryParam.ZONE_ALIAS.value, zoneAlias)
        }
        // Companion ads are requested on every build.
        uriFinal.appendQueryParameter(QueryParam.COMPANION_ADS.value, "true")
        if (!referrer.isNullOrEmpty()) {
            uriFinal.appendQueryParameter(QueryParam.REFERRER.value, referrer)
        }
        if (!companionZone.isNullOrEmpty()) {
            uriFinal.appendQueryParameter(QueryParam.COMPANION_ZONE.value, companionZone)
        }

        // Zones go out as one JSON array built by Moshi's reflective Kotlin adapter; if
        // serialization throws IOException or NullPointerException the parameter is left out and
        // the build continues.
        zones?.let { zones ->
            val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
            val type: ParameterizedType = Types.newParameterizedType(Set::class.java,
                OblenoAdZone::class.java)
            try {
                val adapter = moshi.adapter<Set<OblenoAdZone>>(type)
                val json = adapter.toJson(zones)
                uriFinal.appendQueryParameter(QueryParam.ZONES.value, json)
            } catch (ignore: IOException) {
            } catch (ignore: NullPointerException) {
            }
        }

        SdkContext.appContext?.let { context ->
            if (PermissionManager.checkPermissionCompat(
                    context,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            ) {
                // Only cached fixes are read; no location update is requested.
                val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
                locationManager?.let {
                    val providers = it.getProviders(true)
                    var bestLocation: Location? = null
                    // Among enabled providers with a last known fix, the one with the smallest
                    // accuracy radius wins: fixes of 30 m and 12 m pick the 12 m one. If no
                    // provider has a fix, no coordinates are sent.
                    for (provider in providers) {
                        val location = it.getLastKnownLocation(provider) ?: continue
                        if (bestLocation == null || location.accuracy < bestLocation.accuracy) {
                            bestLocation = location
                        }
                    }
                    bestLocation?.let {
                        uriFinal.appendQueryParameter(QueryParam.GPS_LAT.value,
                            "${it.latitude}")
                        uriFinal.appendQueryParameter(QueryParam.GPS_LONG.value,
                            "${it.longitude}")
                    }
                }
            }
        }

        // Adds the long version code of the installed package; if the lookup fails only the stack
        // trace is printed and the parameter is skipped.
        SdkContext.appContext?.let {
            if (it.packageManager != null) {
                try {
                    val pInfo = it.packageManager.getPackageInfo(it.packageName, 0)
                    val verCode = PackageInfoCompat.getLongVersionCode(pInfo)
                    uriFinal.appendQueryParameter(QueryParam.APP_VERSION.value, "$verCode")

                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                }

            }
        }

        // The SDK version is read by reflection from the first of two BuildConfig classes that
        // exists and has a String VERSION_NAME; any failure just leaves it null.
        var sdkVersion: String? = null
        try {
            val clazz = Class.forName("com.ad.core.BuildConfig")
            val field = clazz.getDeclaredField("VERSION_NAME")
            sdkVersion = field.get(null) as? String
        } catch (e: Exception) {
        }

        if (sdkVersion == null) {
            try {
                val clazz = Class.forName("com.obleno.sdk.BuildConfig")
                val field = clazz.getDeclaredField("VERSION_NAME")
                sdkVersion = field.get(null) as? String
            } catch (e: Exception) {
            }
        }

        // A missing version falls back to the literal, and the Android API level is appended, so
        // version "1.0" on API 33 is sent as "1.0:android33".
        uriFinal.appendQueryParameter(QueryParam.SDK_VERSION.value, "${sdkVersion
            ?: "7.3.1"}:android${Build.VERSION.SDK_INT}")


        uriFinal.appendQueryParameter(QueryParam.TIMESTAMP.value, System.currentTimeMillis().toString())
        uriFinal.appendQueryParameter(QueryParam.APP_PERMISSIONS.value, PermissionChecker.buildPermissionString())

        // Calendar uses the same mapping as permissionCode but sends a value for every status, not
        // only when granted.
        SdkContext.appContext?.let {
            val code = PermissionManager.checkPermissionCompat(it, Manifest.permission.WRITE_CALENDAR)
            when (code) {
                PackageManager.PERMISSION_DENIED -> {
                    uriFinal.appendQueryParameter(QueryParam.CALENDAR_PERMISSION.value, "0")
                }
                PackageManager.PERMISSION_GRANTED -> {
                    uriFinal.appendQueryParameter(QueryParam.CALENDAR_PERMISSION.value, "1")
                }
                10001 -> {
                    uriFinal.appendQueryParameter(QueryParam.CALENDAR_PERMISSION.value, "N")
                }
                else -> {
                    uriFinal.appendQueryParameter(QueryParam.CALENDAR_PERMISSION.value, "C")
                }
            }
        }

        // A null player id throws the SDK missing-player-id error after most parameters are added
        // but before the session id is read or stored, so session state is untouched and no URL is
        // sent.
        val playerId = AnalyticsConfigManager.playerId
        if (playerId != null) {
            uriFinal.appendQueryParameter(QueryParam.PLAYER_ID.value, playerId)
        } else {
            throw SDKError.buildSdkError(SDKError.SDKErrorCode.MISSING_PLAYER_ID)
        }

        // The cache buster is whole seconds, a dot and a random long modulo 111111; the remainder
        // keeps the long's sign, so it runs from -111110 to 111110 and can read like "T.-4521".
        val cb = Random().nextLong()
        val cacheBuster = (System.currentTimeMillis() / 1000L).toString() + "." + cb % 111111
        uriFinal.appendQueryParameter(QueryParam.CB.value, cacheBuster)

        // The session id is "<ms>.<0..999998>" and is stored in SharedDefaults. It is reused while
        // consecutive builds are at most 1,800,000 ms (30 minutes) apart. The stored timestamp
        // moves on every build, so a session that keeps building never expires. On first use,
        // sessionTimestamp is null, so the difference is the whole timestamp and a new id is stored.
        val timestamp = System.currentTimeMillis()
        var sessionId = timestamp.toString() + "." + abs(kotlin.random.Random.Default.nextLong() % 999999)
        var difference_ms = if (SharedDefaults.sessionTimestamp != null) timestamp - SharedDefaults.sessionTimestamp!! else timestamp
        if (SharedDefaults.sessionId != null) {
            // Builds 10 minutes apart give 600000 ms and reuse the stored id; 31 minutes apart
            // give 1860000 ms, over the limit, so the fresh id replaces it.
            if (difference_ms > 1800000L || difference_ms < 0) {
                //difference_ms < 0 means the clock went backwards, so start a new session id
                //updating sessionId value
                SharedDefaults.sessionId = sessionId
            } else {
                //reuse existing
                sessionId = SharedDefaults.sessionId
            }
        }
        if (SharedDefaults.sessionId == null) {
            SharedDefaults.sessionId = sessionId
        }
        //updating timestamp
        SharedDefaults.sessionTimestamp = timestamp
        uriFinal.appendQueryParameter(QueryParam.SESSION_ID.value, sessionId)
        // The app state is "fg" when the app is in the foreground, otherwise "bg".
        uriFinal.appendQueryParameter(QueryParam.APP_STATE.value, if (SdkContext.isAppInForeground()) "fg" else "bg")


        // The capability keys below are added only when their permission is granted, so each
        // carries "1" and is absent otherwise; RECORD_AUDIO drives both speech and mic, and
        // CALL_PHONE drives both call and pkpass.
        SdkContext.appContext?.let {
            val code = PermissionManager.checkPermissionCompat(it, Manifest.permission.RECORD_AUDIO)
            if (code == PackageManager.PERMISSION_GRANTED) {
                uriFinal.appendQueryParameter(QueryParam.SPEECH.value, permissionCode(code).toString())
            }
        }
        // sdkiad is sent as "1" on every build.
        uriFinal.appendQueryParameter(QueryParam.SDKIAD.value, permissionCode(PackageManager.PERMISSION_GRANTED).toString())
        SdkContext.appContext?.let {
            val code = PermissionManager.checkPermissionCompat(it, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            if (code == PackageManager.PERMISSION_GRANTED) {
                uriFinal.appendQueryParameter(QueryParam.PHOTO.value, permissionCode(code).toString())
            }
        }
        SdkContext.appContext?.let {
            val code = PermissionManager.checkPermissionCompat(it, Manifest.permission.CALL_PHONE)
            if (code == PackageManager.PERMISSION_GRANTED) {
                uriFinal.appendQueryParameter(QueryParam.CALL.value, permissionCode(code).toString())
                uriFinal.appendQueryParameter(QueryParam.PASS.value, permissionCode(code).toString())

            }
        }
        SdkContext.appContext?.let {
            val code = PermissionManager.checkPermissionCompat(it, Manifest.permission.RECORD_AUDIO)
            if (code == PackageManager.PERMISSION_GRANTED) {
                uriFinal.appendQueryParameter(QueryParam.MIC.value, permissionCode(code).toString())
            }
        }

        SdkContext.appContext?.let {
            if (it.packageName != null) {
                uriFinal.appendQueryParameter(QueryParam.BUNDLE_ID.value, it.packageName)
            }
        }
        // us_privacy is sent only when the configured CCPA string differs from that of a default
        // CCPAConfig.
        if (AnalyticsConfigManager.ccpaConfig.stringValue() != CCPAConfig().stringValue()) {
            uriFinal.appendQueryParameter(QueryParam.CCPA.value, AnalyticsConfigManager.ccpaConfig.stringValue())
        }
        // Reporting tap-tap support
        SdkContext.appContext?.let { context ->
            val mSensorManager =
                context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
            // the accelerometer has to deliver at least 180 events per second
            val isAccelerometerAvailable = mSensorManager?.let { sensorManager ->
                val mAccelerometer =
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
                // minDelay is the shortest sampling gap in microseconds, so the test accepts a gap
                // of at most 5555: 5000 gives 200 events per second and passes, 10000 gives 100
                // and fails. A minDelay of 0 is rejected before the division.
                mAccelerometer != null && mAccelerometer.minDelay != 0 &&
                    1000000 / mAccelerometer.minDelay >= 180
            } ?: false
            uriFinal.appendQueryParameter(QueryParam.TAP_TAP_CAPABILITY.value,
                isAccelerometerAvailable.toString())
        }

        // the url is completed from an IO coroutine
        CoroutineScope(Dispatchers.IO).launch { AdvertisingIdCallbackTask(WearableCapabilityCallback(this@AdUrlBuilder, uriFinal, completionBlock)).run() }
    }

    internal companion object {
        /**
         * The main-thread timeout in WearableCapabilityCallback sends the URL 2000 ms after the
         * watch query starts, whether or not the query has answered.
         */
        const val WATCH_TIMEOUT_MS = 2000L
    }
}
