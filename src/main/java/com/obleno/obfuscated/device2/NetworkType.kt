/*
 * Sorts the device's active connection into one of these entries, each with an average download
 * speed and a video height that callers can size downloads by. detect reads the active network's
 * capabilities and prefers Wi-Fi over cellular. For cellular it maps the telephony data network
 * type to a generation, falling back to CELLULAR when that type can't be read and to UNKNOWN when
 * there is no connection info.
 */
package com.obleno.obfuscated.device2

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager

/**
 * rawValue is a plain constructor parameter, not a property, so the label strings are not kept on
 * the entries.
 */
@Suppress("Unused")
internal enum class NetworkType(
    /**
     * The raw value of the network type.
     */
    rawValue: String,

    /**
     * The average download speed of the network in bytes per second.
     */
    val averageDownloadSpeed: Int,
    /**
     * The suitable vertical resolution for video assets on the network.
     */
    val preferredVideoResolution: Int
) {
    /**
     * Speeds are in bytes per second, e.g. 4096 is 4 KiB/s and WIFI's 16_777_216 is 16 MiB/s;
     * resolutions are vertical pixel counts.
     */
    CEL_2G("2G", 4096, 360),
    CEL_2_5G("2.5G", 40960, 360),
    CEL_2_75G("2.75G", 179200, 360),
    CEL_3G("3G", 231424, 480),
    CEL_3_5G("3.5G", 665600, 480),
    CEL_3_55G("3.55G", 1_048_576, 480),
    CEL_3_6G("3.6G", 1_658_880, 480),
    CEL_3_75G("3.75G", 11_743_232, 720),
    WIFI("Wifi", 16_777_216, 720),
    CEL_4G("4G", 26_214_400, 1080),
    CEL_5G("5G", 314_572_800, 2040),
    /**
     * CELLULAR and UNKNOWN copy WIFI's values, so WIFI has to stay declared above them; an unknown
     * generation is treated like Wi-Fi (16 MiB/s, 720).
     */
    CELLULAR("Cellular", WIFI.averageDownloadSpeed, WIFI.preferredVideoResolution),
    UNKNOWN("Unknown", WIFI.averageDownloadSpeed, WIFI.preferredVideoResolution);

    companion object {
        fun detect(context: Context): NetworkType {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            // A null ConnectivityManager, no active network, or no capabilities for it all reach
            // the trailing ?: and give UNKNOWN.
            return connectivityManager?.getNetworkCapabilities(connectivityManager.activeNetwork)
                ?.let {
                    when {
                        // Wi-Fi is tested first, so a network reporting both Wi-Fi and cellular
                        // transports counts as WIFI.
                        it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> WIFI
                        // dataNetworkType exists only from API 24 (N) and needs READ_PHONE_STATE;
                        // the check goes through PermissionManager, so a permission switched off
                        // there also ends detect early with CELLULAR.
                        it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                            // catching all the different types of cellular networks
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N ||
                                PermissionManager.checkPermissionCompat(
                                    context,
                                    Manifest.permission.READ_PHONE_STATE
                                ) != PackageManager.PERMISSION_GRANTED
                            ) return CELLULAR // exit early if the data network type can't be read

                            val manager =
                                context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                            // A missing TelephonyManager makes the subject null, which falls to
                            // else and gives CELLULAR, as does any unlisted type.
                            when (manager?.dataNetworkType) {
                                TelephonyManager.NETWORK_TYPE_GSM, TelephonyManager.NETWORK_TYPE_CDMA -> CEL_2G
                                TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_IDEN -> CEL_2_5G
                                TelephonyManager.NETWORK_TYPE_EDGE -> CEL_2_75G
                                TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_TD_SCDMA -> CEL_3G
                                TelephonyManager.NETWORK_TYPE_EVDO_0, TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSPA -> CEL_3_5G
                                TelephonyManager.NETWORK_TYPE_EVDO_A -> CEL_3_55G
                                TelephonyManager.NETWORK_TYPE_EVDO_B -> CEL_3_6G
                                TelephonyManager.NETWORK_TYPE_HSPAP -> CEL_3_75G
                                TelephonyManager.NETWORK_TYPE_EHRPD -> CELLULAR
                                TelephonyManager.NETWORK_TYPE_LTE -> CEL_4G
                                TelephonyManager.NETWORK_TYPE_NR -> CEL_5G
                                else -> CELLULAR
                            }
                        }
                        else -> UNKNOWN
                    }
                } ?: UNKNOWN
        }
    }
}
