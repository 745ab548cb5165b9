package com.obleno.datacollector.internal.model

/** The body posted to <baseURL>/polling: device state, the playing ad and recent activities. */
data class PollingEndpointModel(
    val headerFields: HeaderFieldsModel,
    val wifi: WifiInfoModel?,
    val microphone: String?,
    val audioOutput: String?,
    val battery: BatteryInfoModel?,
    val bluetooth: BluetoothInfoModel?,
    val adInfo: AdInfoModel?,
    val brightness: Int?,
    val uiMode: String?,
    val audioSession: AudioSessionModel?,
    val activities: List<ActivityData>?,
    val permissions: String?
) {
    /** No protobuf schema is known, so a PROTOBUF upload has an empty body. */
    val protoStructure: String? get() = null
}

/** duration in milliseconds. */
data class AdInfoModel(val duration: Long, val adId: String, val timestamp: Long)

data class WifiInfoModel(val connected: Boolean, val rssi: Int, val linkSpeedMbps: Int, val frequencyMHz: Int)

/** level in percent. */
data class BatteryInfoModel(val level: Int, val charging: Boolean, val lowPowerMode: Boolean)

data class BluetoothInfoModel(val enabled: Boolean, val audioConnected: Boolean)

/** volume of the music stream, 0..1. */
data class AudioSessionModel(val volume: Double, val musicActive: Boolean, val mode: Int)
