package com.obleno.datacollector.internal.model

/** One sensor reading; timestamp is the SensorEvent's, in nanoseconds. */
data class SensorDataModel(
    val x: Double,
    val y: Double,
    val z: Double,
    val timestamp: Long,
    val isBackground: Boolean,
    val accuracy: Int
)

/** The body posted to <baseURL>/dynamic. */
data class DynamicEndpointModel(
    val headerFields: HeaderFieldsModel,
    val timestamp: Long,
    val accelerometer: List<SensorDataModel>?,
    val gyroscope: List<SensorDataModel>?
) {
    /** No protobuf schema is known, so a PROTOBUF upload has an empty body. */
    val protoStructure: String? get() = null
}
