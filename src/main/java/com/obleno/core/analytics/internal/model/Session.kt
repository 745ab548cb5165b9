/*
 * Describes a session by a required Id plus an optional duration and optional start and stop
 * timestamps, each null when absent from the JSON.
 */
package com.obleno.core.analytics.internal.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Session(
        @Json(name = "Id")
        val id: String,
        @Json(name = "Duration")
        val duration: Long? = null,
        @Json(name = "StartTimestamp")
        val startTimestamp: String? = null,
        @Json(name = "StopTimestamp")
        val stopTimestamp: String? = null
)
