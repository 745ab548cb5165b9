/*
 * Converts EndpointUser to and from a JSON object with one required UserId key, using a non-null
 * String adapter in both directions and skipping any other keys.
 */
package com.obleno.core.analytics.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class EndpointUserJsonAdapter(moshi: Moshi) : JsonAdapter<EndpointUser>() {

    private val options: JsonReader.Options = JsonReader.Options.of("UserId")
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "userId")

    override fun toString(): String = "GeneratedJsonAdapter(EndpointUser)"
    override fun toJson(writer: JsonWriter, value: EndpointUser?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("UserId")
        stringAdapter.toJson(writer, value.userId)
        writer.endObject()
    }

    override fun fromJson(reader: JsonReader): EndpointUser {
        var userId: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A UserId sent as JSON null fails here immediately, with the reader path in the
                // message.
                0 -> userId = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'userId' was null at ${reader.path}")
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A missing UserId also throws, so every EndpointUser this returns carries a non-null id.
        return EndpointUser(userId = userId ?: throw JsonDataException("Required property 'userId' missing at ${reader.path}"))
    }
}
