package com.obleno.datacollector.internal.model

/** The body posted once per process to <baseURL>/profile. */
data class ProfileEndpointModel(
    val headerFields: HeaderFieldsModel,
    val manufacturer: String,
    val model: String,
    val osVersion: String,
    val appPackage: String?,
    val appVersion: String?,
    val locale: String,
    val timeZone: String,
    val screenWidth: Int?,
    val screenHeight: Int?
)

/** The body posted to <baseURL>/tracking; coordinates rounded to the config's precision. */
data class TrackingEndpointModel(
    val headerFields: HeaderFieldsModel,
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float,
    val timestamp: Long
)

/** The body posted to <baseURL>/selfDeclared: the query parameters of an ad request URL. */
data class SelfDeclaredEndpointModel(
    val headerFields: HeaderFieldsModel,
    val parameters: Map<String, String>
)
