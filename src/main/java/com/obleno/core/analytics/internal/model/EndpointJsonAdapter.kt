/*
 * Converts Endpoint to and from a JSON object with the keys Address, User, Demographic,
 * ChannelType and Location, delegating the three nested objects to Moshi-provided adapters for
 * their types. Reading skips unknown keys and builds an Endpoint from the four nullable values.
 * Only after that does it apply channelType, so a missing ChannelType leaves the constructor's
 * value in place. Writing emits all five keys in a fixed order.
 */
package com.obleno.core.analytics.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class EndpointJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Endpoint>() {

    /**
     * Index order here must match the numbered branches in fromJson.
     */
    private val options = JsonReader.Options.of(
        "Address",
        "User",
        "Demographic",
        "ChannelType",
        "Location",
    )
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(),
        "address")
    private val nullableEndpointUserAdapter: JsonAdapter<EndpointUser?> =
        moshi.adapter(EndpointUser::class.java, emptySet(), "user")
    private val nullableEndpointDemographicAdapter: JsonAdapter<EndpointDemographic?> =
        moshi.adapter(EndpointDemographic::class.java, emptySet(), "demographic")

    /**
     * Non-null String adapter for ChannelType, so a JSON null for that key is rejected rather than
     * stored.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(),
        "channelType")

    private val nullableEndpointLocationAdapter: JsonAdapter<EndpointLocation?> =
        moshi.adapter(EndpointLocation::class.java, emptySet(), "location")

    override fun toString(): String = "GeneratedJsonAdapter(Endpoint)"
    override fun fromJson(reader: JsonReader): Endpoint {
        var address: String? = null
        var user: EndpointUser? = null
        var demographic: EndpointDemographic? = null
        var channelType: String? = null
        var location: EndpointLocation? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> address = nullableStringAdapter.fromJson(reader)
                1 -> user = nullableEndpointUserAdapter.fromJson(reader)
                2 -> demographic = nullableEndpointDemographicAdapter.fromJson(reader)
                // An explicit null throws JsonDataException with the reader path, whereas an
                // absent key leaves channelType null and falls back to the constructor's value
                // below.
                3 -> channelType = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'channelType' was null at ${reader.path}")
                4 -> location = nullableEndpointLocationAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Address, user, demographic and location are passed in directly, so an absent key and one
        // sent as null both arrive here as null, unlike the flag-based adapters that keep defaults
        // for absent keys.
        val endpoint = Endpoint(address = address, user = user, demographic = demographic,  location = location)
        return endpoint.copy(channelType = channelType ?: endpoint.channelType)
    }

    override fun toJson(writer: JsonWriter, value: Endpoint?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("Address")
        nullableStringAdapter.toJson(writer, value.address)
        writer.name("User")
        nullableEndpointUserAdapter.toJson(writer, value.user)
        writer.name("Demographic")
        nullableEndpointDemographicAdapter.toJson(writer, value.demographic)
        writer.name("ChannelType")
        stringAdapter.toJson(writer, value.channelType)
        writer.name("Location")
        nullableEndpointLocationAdapter.toJson(writer, value.location)
        writer.endObject()
    }
}
