/*
 * Converts Session objects to and from JSON objects keyed Id, Duration, StartTimestamp and
 * StopTimestamp, giving each value to a Moshi adapter created once in the constructor. Reading
 * matches keys through the options table and notes which optional keys appeared. It then builds a
 * Session from the id and copies in only the fields that were present, so absent keys keep the
 * class defaults while an explicit JSON null replaces them. Writing emits all four keys, nulls
 * included, and rejects a null Session.
 */
package com.obleno.core.analytics.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

internal class SessionJsonAdapter(moshi: Moshi) : JsonAdapter<Session>() {
    /**
     * selectName returns a key's index in this order, so the branches 0 to 3 in fromJson depend on
     * it; matching is exact, so a lowercase "id" falls to the unknown-key branch.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("Id", "Duration", "StartTimestamp", "StopTimestamp")
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "id")
    private val nullableLongAdapter: JsonAdapter<Long?> =
        moshi.adapter(Long::class.javaObjectType, emptySet(), "duration")
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "startTimestamp")

    override fun fromJson(reader: JsonReader): Session {
        var id: String? = null
        var duration: Long? = null
        // The Set flags tell a missing key from one given as JSON null: for
        // {"Id":"a","Duration":null} duration becomes null, while for {"Id":"a"} it keeps
        // Session's default.
        var durationSet = false
        var startTimestamp: String? = null
        var startTimestampSet = false
        var stopTimestamp: String? = null
        var stopTimestampSet = false
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A null Id fails here at once, while a missing Id is only caught after the whole
                // object has been read.
                0 -> id = stringAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'id' was null at ${reader.path}")
                1 -> {
                    duration = nullableLongAdapter.fromJson(reader)
                    durationSet = true
                }
                2 -> {
                    startTimestamp = nullableStringAdapter.fromJson(reader)
                    startTimestampSet = true
                }
                3 -> {
                    stopTimestamp = nullableStringAdapter.fromJson(reader)
                    stopTimestampSet = true
                }
                -1 -> {
                    // Unknown keys are consumed along with their value, which keeps the reader on
                    // the next name.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        val result = Session(
            id = id ?: throw JsonDataException("Required property 'id' missing at ${reader.path}"),
        )
        // Properties absent from the JSON keep Session's default values.
        return result.copy(
            duration = if (durationSet) duration else result.duration,
            startTimestamp = if (startTimestampSet) startTimestamp else result.startTimestamp,
            stopTimestamp = if (stopTimestampSet) stopTimestamp else result.stopTimestamp,
        )
    }

    override fun toJson(writer: JsonWriter, value: Session?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("Id")
        stringAdapter.toJson(writer, value.id)
        writer.name("Duration")
        nullableLongAdapter.toJson(writer, value.duration)
        writer.name("StartTimestamp")
        nullableStringAdapter.toJson(writer, value.startTimestamp)
        writer.name("StopTimestamp")
        nullableStringAdapter.toJson(writer, value.stopTimestamp)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(Session)"
}
