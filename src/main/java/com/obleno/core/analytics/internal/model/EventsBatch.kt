/*
 * Pairs an Endpoint with a string-keyed map of Events; both are required in JSON.
 */
package com.obleno.core.analytics.internal.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EventsBatch(
        @Json(name = "Endpoint")
        val endpoint: Endpoint,
        @Json(name = "Events")
        val events: Map<String, Event>
)
