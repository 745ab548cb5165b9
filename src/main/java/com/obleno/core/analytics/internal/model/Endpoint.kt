/*
 * Describes an analytics endpoint as JSON with capitalized keys. ChannelType is "CUSTOM" unless
 * given, including when "ChannelType" is absent while reading.
 */
package com.obleno.core.analytics.internal.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Endpoint(
    @Json(name = "Address")
    val address: String?,
    @Json(name = "User")
    val user: EndpointUser?,
    @Json(name = "Demographic")
    val demographic: EndpointDemographic?,
    @Json(name = "ChannelType")
    val channelType: String = "CUSTOM",
    @Json(name = "Location")
    val location: EndpointLocation?
)
