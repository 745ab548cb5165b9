package com.obleno.datacollector.config

import com.obleno.obfuscated.modules2.ModuleConfig

/**
 * The data collector's module config, read from the remote config's "modules.dataCollector"
 * entry and clamped by DataCollector.validateConfig. Every field has a default, so the module
 * stays off until a config enables it.
 */
data class ConfigDataCollector(
    override val enabled: Boolean = false,
    val baseURL: String = "",
    val endpoints: ConfigEndpoints = ConfigEndpoints()
) : ModuleConfig

data class ConfigEndpoints(
    val profile: ConfigProfile = ConfigProfile(),
    val dynamic: ConfigDynamic = ConfigDynamic(),
    val tracking: ConfigTracking = ConfigTracking(),
    val polling: ConfigPolling = ConfigPolling(),
    val selfDeclared: ConfigSelfDeclared = ConfigSelfDeclared()
)

data class ConfigProfile(
    val enabled: Boolean = false,
    val dataFormat: DataFormatEnum = DataFormatEnum.JSON
)

/** Sensor sampling: collectDuration seconds of samples every cycleInterval seconds. */
data class ConfigDynamic(
    val enabled: Boolean = false,
    val dataFormat: DataFormatEnum = DataFormatEnum.JSON,
    val maxUploadSamplesCount: Int = 225,
    val collectDuration: Double = 10.0,
    val cycleInterval: Double = 60.0,
    val accelerometer: ConfigAccelerometer = ConfigAccelerometer(),
    val gyroscope: ConfigGyroscope = ConfigGyroscope()
)

/** Sampling frequency in Hz; 0 turns the sensor off. */
data class ConfigAccelerometer(val frequency: Int = 50)

data class ConfigGyroscope(val frequency: Int = 50)

/** Location uploads, at most one every minUploadInterval seconds. */
data class ConfigTracking(
    val enabled: Boolean = false,
    val dataFormat: DataFormatEnum = DataFormatEnum.JSON,
    val minUploadInterval: Double = 60.0
)

/** Device state polls, every uploadInterval seconds, or adBreakInterval seconds in an ad break. */
data class ConfigPolling(
    val enabled: Boolean = false,
    val dataFormat: DataFormatEnum = DataFormatEnum.JSON,
    val uploadInterval: Double = 60.0,
    val adBreakInterval: Double = 5.0
)

data class ConfigSelfDeclared(
    val enabled: Boolean = false,
    val dataFormat: DataFormatEnum = DataFormatEnum.JSON
)

enum class DataFormatEnum(val contentType: String) { JSON("application/json"), PROTOBUF("application/x-protobuf") }
