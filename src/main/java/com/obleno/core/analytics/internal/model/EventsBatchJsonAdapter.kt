/*
 * Reads and writes an EventsBatch as a JSON object with Endpoint and Events keys. The Endpoint
 * value goes to Moshi's adapter for that type, and the events go to a map adapter that reads each
 * value as an Event.
 */
package com.obleno.core.analytics.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class EventsBatchJsonAdapter(
    moshi: Moshi
) : JsonAdapter<EventsBatch>() {

    /**
     * Index 0 is Endpoint and 1 is Events, matching the when branches in fromJson.
     */
    private val options = JsonReader.Options.of("Endpoint", "Events")

    private val endpointAdapter = moshi.adapter<Endpoint>(Endpoint::class.java, emptySet(), "endpoint")

    private val mapOfStringEventAdapter = moshi.adapter<Map<String, Event>>(
        Types.newParameterizedType(Map::class.java, String::class.java, Event::class.java),
        emptySet(),
        "events"
    )

    /**
     * Throws on a null batch instead of writing JSON null.
     */
    override fun toJson(writer: JsonWriter, batch: EventsBatch?) {
        if (batch == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.run {
            beginObject()
            name("Endpoint")
            endpointAdapter.toJson(this, batch.endpoint)
            name("Events")
            mapOfStringEventAdapter.toJson(this, batch.events)
            endObject()
        }
    }

    /**
     * Unknown keys are skipped. Both keys must be present and non-null, or JsonDataException is
     * thrown during or after the read.
     */
    override fun fromJson(reader: JsonReader): EventsBatch {
        reader.beginObject()
        var endpoint: Endpoint? = null
        var events: Map<String, Event>? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> endpoint = endpointAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'endpoint' was null at ${reader.path}"
                )
                // An empty Events object is accepted and yields an empty map.
                1 -> events = mapOfStringEventAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'events' was null at ${reader.path}"
                )
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        if (endpoint == null) {
            throw JsonDataException("Required property 'endpoint' missing at ${reader.path}")
        }
        if (events == null) {
            throw JsonDataException("Required property 'events' missing at ${reader.path}")
        }
        // Both values are non-null here, so smart casts let them pass straight to the constructor.
        return EventsBatch(endpoint, events)
    }

    override fun toString(): String = "GeneratedJsonAdapter(EventsBatch)"


}
