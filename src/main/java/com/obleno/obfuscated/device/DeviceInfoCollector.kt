/*
 * Reads device state through Android system services for the polling and tracking collectors,
 * normally through the shared instance. Permission checks go through
 * PermissionManager.checkPermissionCompat. Several getters catch SecurityException or
 * SettingNotFoundException and return null instead of throwing. getBluetoothInfo reuses
 * getAudioOutput to tell whether sound goes to a Bluetooth device.
 */
package com.obleno.obfuscated.device

import android.Manifest
import android.app.UiModeManager
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.Location
import android.location.LocationManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.PowerManager
import android.provider.Settings
import com.obleno.datacollector.internal.model.AudioSessionModel
import com.obleno.datacollector.internal.model.BatteryInfoModel
import com.obleno.datacollector.internal.model.BluetoothInfoModel
import com.obleno.datacollector.internal.model.WifiInfoModel
import com.obleno.obfuscated.device2.PermissionManager

/**
 * Reads the device state that the polling and tracking collectors post. Each getter gives null
 * without a context, or when the system refuses the read.
 */
class DeviceInfoCollector {
    companion object {
        val instance: DeviceInfoCollector = DeviceInfoCollector()
    }

    private fun granted(context: Context, permission: String) =
        PermissionManager.checkPermissionCompat(context, permission) == PackageManager.PERMISSION_GRANTED

    /** The most accurate last known location of the enabled providers, with a location permission. */
    fun getLastKnownLocation(context: Context?): Location? {
        context ?: return null
        // Either the fine or the coarse permission is enough; with neither, the location service
        // is not asked.
        if (!granted(context, Manifest.permission.ACCESS_FINE_LOCATION) && !granted(context, Manifest.permission.ACCESS_COARSE_LOCATION)) return null
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        return try {
            // Only enabled providers are asked, and those with no fix are dropped. The smallest
            // accuracy radius wins, so a 5 m fix beats a 40 m one; with no fix at all the result
            // is null.
            manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.minByOrNull { it.accuracy }
        } catch (e: SecurityException) {
            null
        }
    }

    fun getWifiInfo(context: Context?): WifiInfoModel? = try {
        @Suppress("DEPRECATION")
        (context?.applicationContext?.getSystemService(Context.WIFI_SERVICE) as? WifiManager)?.connectionInfo?.let {
            // A networkId of -1 means no network is associated, so the first field is false then.
            WifiInfoModel(it.networkId != -1, it.rssi, it.linkSpeed, it.frequency)
        }
    } catch (e: SecurityException) {
        null
    }

    /** The record-audio permission as PermissionChecker codes it: 1 granted, 0 denied, N unknown. */
    fun getMicrophoneAuthorization(context: Context?): String? {
        context ?: return null
        return when (PermissionManager.checkPermissionCompat(context, Manifest.permission.RECORD_AUDIO)) {
            PackageManager.PERMISSION_GRANTED -> "1"
            PackageManager.PERMISSION_DENIED -> "0"
            else -> "N"
        }
    }

    /** Where the sound goes: bluetooth, wired, usb, hdmi or speaker. */
    fun getAudioOutput(context: Context?): String? {
        val manager = context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return null
        val types = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).map { it.type }
        // The checks run in this order, so with both a Bluetooth and a wired output present the
        // result is "bluetooth"; no match falls back to "speaker".
        return when {
            types.any { it == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || it == AudioDeviceInfo.TYPE_BLUETOOTH_SCO } -> "bluetooth"
            types.any { it == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || it == AudioDeviceInfo.TYPE_WIRED_HEADSET } -> "wired"
            types.any { it == AudioDeviceInfo.TYPE_USB_DEVICE || it == AudioDeviceInfo.TYPE_USB_HEADSET } -> "usb"
            types.any { it == AudioDeviceInfo.TYPE_HDMI } -> "hdmi"
            else -> "speaker"
        }
    }

    fun getBatteryInfo(context: Context?): BatteryInfoModel? {
        context ?: return null
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns its
        // last intent without leaving a receiver registered.
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return null
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        val powerSave = (context.getSystemService(Context.POWER_SERVICE) as? PowerManager)?.isPowerSaveMode ?: false
        // Level 45 on scale 50 gives 90 percent, while a missing level or a zero scale gives -1. A
        // full battery counts as charging.
        return BatteryInfoModel(
            if (level >= 0 && scale > 0) level * 100 / scale else -1,
            status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL,
            powerSave
        )
    }

    fun getBluetoothInfo(context: Context?): BluetoothInfoModel? = try {
        val adapter = (context?.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        adapter?.let { BluetoothInfoModel(it.isEnabled, getAudioOutput(context) == "bluetooth") }
    } catch (e: SecurityException) {
        null
    }

    /** The screen brightness setting, 0..255. */
    fun getScreenBrightness(context: Context?): Int? = try {
        // Without a default value, getInt throws SettingNotFoundException when the setting is
        // absent, and that becomes null.
        context?.let { Settings.System.getInt(it.contentResolver, Settings.System.SCREEN_BRIGHTNESS) }
    } catch (e: Settings.SettingNotFoundException) {
        null
    }

    fun getUiModeType(context: Context?): String? {
        val manager = context?.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager ?: return null
        return when (manager.currentModeType) {
            Configuration.UI_MODE_TYPE_NORMAL -> "normal"
            Configuration.UI_MODE_TYPE_DESK -> "desk"
            Configuration.UI_MODE_TYPE_CAR -> "car"
            Configuration.UI_MODE_TYPE_TELEVISION -> "television"
            Configuration.UI_MODE_TYPE_APPLIANCE -> "appliance"
            Configuration.UI_MODE_TYPE_WATCH -> "watch"
            Configuration.UI_MODE_TYPE_VR_HEADSET -> "vrHeadset"
            else -> "undefined"
        }
    }

    fun getAudioSession(context: Context?): AudioSessionModel? {
        val manager = context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return null
        val max = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // The volume is the music stream's fraction of its maximum, so 7 of 15 gives about 0.47; a
        // zero maximum gives 0.0 instead of a division by zero.
        val volume = if (max > 0) manager.getStreamVolume(AudioManager.STREAM_MUSIC).toDouble() / max else 0.0
        return AudioSessionModel(volume, manager.isMusicActive, manager.mode)
    }
}
