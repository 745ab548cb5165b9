/*
 * Holds a device location plus geocoded address fields, and fills them in during construction when
 * fine-location permission is granted. The init block picks the most accurate last known fix
 * across the enabled providers and stores its coordinates after roundToScale(1). It then
 * reverse-geocodes the unrounded coordinates into postal code, city, region and country code. Any
 * exception inside init is caught, so fields not yet reached stay null.
 */
package com.obleno.core.analytics.internal.model

import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import com.obleno.obfuscated.context.SdkContext
import com.obleno.obfuscated.device2.PermissionManager
import com.obleno.obfuscated.macros.roundToScale
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class EndpointLocation {
    @Json(name = "Latitude")
    var latitude: Double? = null

    @Json(name = "Longitude")
    var longitude: Double? = null

    @Json(name = "PostalCode")
    var postalCode: String? = null

    @Json(name = "City")
    var city: String? = null

    @Json(name = "Region")
    var region: String? = null

    @Json(name = "Country")
    var country: String? = null

    init {
        try {
            val context = SdkContext.appContext
            // With no app context, or without the permission, construction does nothing and every
            // field stays null.
            if (context != null && PermissionManager.checkPermissionCompat(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
                locationManager?.let { manager ->
                    // Pick the most accurate last known location among the enabled providers
                    var bestLocation: Location? = null
                    manager.getProviders(true).forEach { provider ->
                        manager.getLastKnownLocation(provider)?.let {
                            // Lower accuracy values mean a tighter fix, so the first location
                            // found is replaced only by one with a strictly smaller accuracy
                            // value.
                            if (bestLocation == null || it.accuracy < bestLocation!!.accuracy) {
                                bestLocation = it
                            }
                        }
                    }
                    bestLocation?.let { location ->
                        latitude =
                            location.latitude.roundToScale(1)
                        longitude =
                            location.longitude.roundToScale(1)

                        // Geocoding uses the raw coordinates rather than the rounded ones, and it
                        // requests at most one address.
                        Geocoder(context).getFromLocation(
                            location.latitude,
                            location.longitude,
                            1)?.let { addressList ->
                            postalCode = addressList.firstOrNull()?.postalCode
                            city = addressList.firstOrNull()?.locality
                            region = addressList.firstOrNull()?.adminArea
                            country = addressList.firstOrNull()?.countryCode
                        }
                    }
                }
            }
        } catch (e: Exception) {
        }
    }
}
