/*
 * Uploads the device location as the "tracking" collector and manages the Android location updates
 * that feed it. configure stores the endpoint settings and reads the general config from
 * ZcConfigManager. setCollecting registers locationListener on the best enabled provider. Each fix
 * then goes through updateLocation, which throttles, rounds and uploads on an IO coroutine once
 * the advertising id is known. configListener re-registers the updates after a config change so
 * the new interval and switches apply.
 */
package com.obleno.obfuscated.device

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.obleno.core.zc.model.ZCConfig
import com.obleno.core.zc.model.ZCConfigGeneral
import com.obleno.datacollector.config.ConfigDataCollector
import com.obleno.datacollector.config.ConfigTracking
import com.obleno.datacollector.internal.model.TrackingEndpointModel
import com.obleno.obfuscated.context.AdvertisingIdCallbackTask
import com.obleno.obfuscated.context.SdkContext
import com.obleno.obfuscated.device2.PermissionManager
import com.obleno.obfuscated.logging.Logger
import com.obleno.obfuscated.zcconfig.ConfigListener
import com.obleno.obfuscated.zcconfig.ConfigUpdateType
import com.obleno.obfuscated.zcconfig.ZcConfigManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.pow
import kotlin.math.round

/**
 * The device location, posted to <baseURL>/tracking at most once every minUploadInterval seconds,
 * while the remote config's general.location is enabled, rounded to its maxPrecisionDecimals.
 */
class TrackingCollector {
    private var config: ConfigTracking = ConfigTracking()
    private var baseUrl: String? = null
    /** The remote config's general part, read at each configure(). */
    var trackingConfig: ZCConfigGeneral = ZCConfigGeneral()
        private set
    /**
     * True only while locationListener is registered with the LocationManager.
     */
    private var collecting = false
    /**
     * Wall-clock milliseconds of the last upload started; 0 lets the first fix through.
     */
    private var lastUploadTime = 0L
    private val locationListener = LocationListener { updateLocation(it, LocationCallbackDefault) }

    val configListener: ConfigListener = object : ConfigListener {
        override fun onConfigUpdated(config: ZCConfig, eventType: ConfigUpdateType) {
            configure(config.modules["dataCollector"] as? ConfigDataCollector ?: ConfigDataCollector())
            // Location updates restart with the new interval, or stop if location is now off.
            if (collecting) {
                setCollecting(false)
                setCollecting(true)
            }
        }
    }

    fun configure(config: ConfigDataCollector) {
        Logger.debug("Collector", "tracking enabled:${config.enabled}")
        baseUrl = config.baseURL
        this.config = config.endpoints.tracking
        trackingConfig = ZcConfigManager.config.general
    }

    fun updateLocation(location: Location, callback: (Boolean) -> Unit) {
        val now = System.currentTimeMillis()
        // With minUploadInterval 30, a fix 20000 ms after the last upload is refused with false,
        // and a fix 31000 ms after goes out.
        if (!trackingConfig.location.enabled || now - lastUploadTime < config.minUploadInterval * 1000) {
            callback(false)
            return
        }
        // The time is stored before the upload runs, so a failed upload still holds back the next
        // one for the full interval.
        lastUploadTime = now
        // With maxPrecisionDecimals 2 the scale is 100, so latitude 48.85661 becomes
        // round(4885.661) / 100 = 48.86.
        val scale = 10.0.pow(trackingConfig.location.maxPrecisionDecimals)
        CoroutineScope(Dispatchers.IO).launch {
            AdvertisingIdCallbackTask { advertisingId, limitAdTracking ->
                CollectorUpload.send(baseUrl, config.enabled, "tracking", advertisingId, limitAdTracking, { fields ->
                    TrackingEndpointModel(fields, round(location.latitude * scale) / scale,
                        round(location.longitude * scale) / scale, location.accuracy, location.time)
                }, callback)
            }.run()
        }
    }

    /** Starts or stops location updates; they start only with the location permission granted. */
    fun setCollecting(collecting: Boolean) {
        val context = SdkContext.appContext ?: return
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        // Any registration is removed first, so calling setCollecting(true) twice never registers
        // the listener twice.
        if (this.collecting) {
            manager.removeUpdates(locationListener)
            this.collecting = false
        }
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).any {
            PermissionManager.checkPermissionCompat(context, it) == PackageManager.PERMISSION_GRANTED
        }
        if (collecting && config.enabled && trackingConfig.location.enabled && granted) {
            // If no enabled provider matches an empty Criteria, collection stays off.
            val provider = manager.getBestProvider(Criteria(), true) ?: return
            // Updates arrive on the main looper, no more often than the upload interval and with
            // no minimum distance.
            manager.requestLocationUpdates(provider, (config.minUploadInterval * 1000).toLong(), 0f, locationListener, Looper.getMainLooper())
            this.collecting = true
        }
    }
}
