/*
 * Keeps an in-memory switch per permission name that gates the SDK's permission checks. Every
 * listed permission starts enabled. setPermissionValue can turn known ones off or on and reports
 * each change as an analytics event. Both check methods return 10001 instead of asking Android
 * whenever a name is switched off or unknown.
 */
package com.obleno.obfuscated.device2

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.core.content.ContextCompat
import com.ad.core.analytics.AnalyticsCollector
import com.ad.core.analytics.AnalyticsEvent
import com.obleno.obfuscated.context.SdkContext

internal object PermissionManager {

    /**
     * Below API 29 (Q) the platform has no ACTIVITY_RECOGNITION constant, so an external
     * permission string is used there.
     */
    private val activityRecognitionPermission =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            "com.google.android.gms.permission.ACTIVITY_RECOGNITION"
        } else {
            Manifest.permission.ACTIVITY_RECOGNITION
        }

    private val defaultPermissions = listOf(
        Manifest.permission.INTERNET,
        Manifest.permission.VIBRATE,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.CALL_PHONE,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.ACCESS_WIFI_STATE,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.BLUETOOTH,
        Manifest.permission.QUERY_ALL_PACKAGES,
        activityRecognitionPermission,
        Manifest.permission.WRITE_CONTACTS,
        Manifest.permission.WRITE_CALENDAR,
        Manifest.permission.CAMERA
    )

    /**
     * Holds only names from defaultPermissions; no method adds keys, so the set of switchable
     * names is fixed at init.
     */
    private val permissionValues: MutableMap<String, Boolean> = mutableMapOf()

    init {
        permissionValues.putAll(defaultPermissions.map { it to true }.toMap())
    }

    fun setPermissionValue(permissionName: String, permissionValue: Boolean) {
        // Unknown names are silently ignored, and a known name is reported even when its value
        // doesn't change.
        if (permissionValues[permissionName] != null) {
            reportPermissionSet(permissionName, permissionValue)
            permissionValues[permissionName] = permissionValue
        }
    }

    /**
     * - parameter permissionName: The name of the permission to be checked.
     *
     * - Returns 10001 for permissions that are not in the known list.
     */
    fun checkPermissionCompat(context: Context, permissionName: String): Int {
        return if (isPermissionEnabled(permissionName)) {
            // Checks this app's own grant, whereas checkPermission below also accepts a grant held
            // by the calling process during IPC.
            ContextCompat.checkSelfPermission(context, permissionName)
        } else {
            10001
        }
    }

    fun checkPermission(context: Context, permissionName: String): Int {
        return if (isPermissionEnabled(permissionName)) {
            context.checkCallingOrSelfPermission(permissionName)
        } else {
            10001
        }
    }

    fun isPermissionEnabled(permissionName: String): Boolean {
        // Names not in the map count as disabled.
        return permissionValues[permissionName] ?: false
    }

    private fun reportPermissionSet(permissionName: String, isAllowed: Boolean) {
        val event = AnalyticsEvent(
            "permission-set",
            "INTEGRATION",
            AnalyticsCollector.Level.INFO,
            mapOf<String, Any>("permissionName" to permissionName, "permissionValue" to isAllowed)
        )
        // Without an analytics dispatcher the event is dropped.
        SdkContext.analyticsDispatcher?.dispatch(event)
    }
}
