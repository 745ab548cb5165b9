/*
 * Builds a fixed-length status string for the permissions and foreground-service entries listed in
 * requiredPermissions. buildPermissionString starts with every character set to 'C', then needs
 * the app context and this package's requested permissions before asking resolvePermissionCode for
 * each entry in list order. resolvePermissionCode handles empty entries and the two
 * foreground-service entries itself. Ordinary permissions are first checked against the manifest
 * and then against PermissionManager's runtime check.
 */
package com.obleno.obfuscated.permissions

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import com.obleno.obfuscated.context.SdkContext
import com.obleno.obfuscated.device2.PermissionManager

/**
 * Encodes the state of a fixed list of permissions and ObleNo foreground services
 * into a string with one character per entry:
 * - '1' : granted / active
 * - '0' : denied / not active
 * - 'N' : state not known
 * - 'C' : not requested in the manifest or not determined
 */
object PermissionChecker {
    /**
     * Chosen once when the object is first used; Manifest.permission.ACTIVITY_RECOGNITION exists
     * only from Android Q.
     */
    private val activityRecognitionPermission: String = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        "com.google.android.gms.permission.ACTIVITY_RECOGNITION"
    } else {
        Manifest.permission.ACTIVITY_RECOGNITION
    }
    // One character of the result per entry, in this order
    private val requiredPermissions: List<String> = listOf(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.RECORD_AUDIO,
        "",
        Manifest.permission.WRITE_CALENDAR,
        Manifest.permission.WRITE_CONTACTS,
        Manifest.permission.CAMERA,
        Manifest.permission.CALL_PHONE,
        Manifest.permission.READ_PHONE_STATE,
        "",
        activityRecognitionPermission,
        "com.obleno.foreground.service",
        "com.obleno.foreground.service.microphone"
    )

    /**
     * The result always has one character per list entry, fourteen in all. Without an app context,
     * or when the package reports no requested permissions, it is "CCCCCCCCCCCCCC", including the
     * service entries. If an exception is thrown midway through the loop, entries already resolved
     * keep their codes and the rest stay 'C'.
     */
    fun buildPermissionString(): String {
        val chars = CharArray(requiredPermissions.size)
        chars.fill('C')

        val context = SdkContext.appContext ?: return String(chars)
        try {
            val packageInfo = context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_PERMISSIONS
            )

            val requestedPermissions = packageInfo?.requestedPermissions
            if (requestedPermissions != null) {
                for (i in requiredPermissions.indices) {
                    chars[i] = resolvePermissionCode(context, packageInfo, requiredPermissions[i])
                }
            }
        } catch (e: Exception) {
            // Return default 'C' string
        }

        return String(chars)
    }

    fun resolvePermissionCode(
        context: Context,
        packageInfo: PackageInfo,
        permission: String
    ): Char {
        // Empty entries always count as available
        if (permission.isEmpty()) return '1'

        // ObleNo foreground services are checked through the running services
        if (permission == "com.obleno.foreground.service") {
            // Any running service flagged foreground counts; the service name is not checked.
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            val hasForegroundService = activityManager?.getRunningServices(Int.MAX_VALUE)?.any { it.foreground } ?: false
            return if (hasForegroundService) '1' else '0'
        }
        if (permission == "com.obleno.foreground.service.microphone") {
            // Stays null below Android Q, where the service type can't be read
            var foregroundServiceResult: Boolean? = null
            // From Q on, the answer starts as false, so finding no matching service gives '0', not
            // 'N'.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                foregroundServiceResult = false
                val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                if (activityManager != null) {
                    for (runningService in activityManager.getRunningServices(Int.MAX_VALUE)) {
                        if (runningService.foreground) {
                            try {
                                // A service whose info can't be read is skipped, and the loop goes
                                // on to the next one.
                                val serviceInfo = context.packageManager.getServiceInfo(runningService.service, 0)
                                if ((serviceInfo.foregroundServiceType and ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE) != 0) {
                                    foregroundServiceResult = true
                                    break
                                }
                            } catch (e: Exception) {
                            }
                        }
                    }
                }
            }
            return foregroundServiceResult?.let { if (it) '1' else '0' } ?: 'N'
        }

        // Check if permission is in requestedPermissions
        val isRequested = packageInfo.requestedPermissions?.any {
            // Case-insensitive substring match, so a requested name that only contains the entry
            // also counts as requested.
            it.lowercase().contains(permission.lowercase())
        } ?: false
        if (!isRequested) return 'C'

        // Reached only for entries the manifest requests. The code 10001 maps to 'N', and any code
        // other than granted, denied or 10001 gives 'C'.
        val compat = PermissionManager.checkPermissionCompat(context, permission)
        return when (compat) {
            PackageManager.PERMISSION_GRANTED -> '1'
            PackageManager.PERMISSION_DENIED -> '0'
            10001 -> 'N'
            else -> 'C'
        }
    }
}
