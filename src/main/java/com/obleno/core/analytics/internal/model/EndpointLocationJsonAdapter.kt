/*
 * Converts EndpointLocation to and from a JSON object with six keys listed alphabetically. Reading
 * records each recognized key in a local variable with a set-flag and skips unknown keys. It then
 * constructs EndpointLocation and assigns only the flagged properties. Because the constructor
 * runs the device-location lookup in its init block, fields omitted from the JSON take device
 * values when permission allows, while keys present in the JSON, even as null, override them.
 */
package com.obleno.core.analytics.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class EndpointLocationJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<EndpointLocation>() {

    /**
     * Alphabetical order here fixes the selectName indices 0 to 5 used in fromJson; toJson writes
     * the keys in the same order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "City",
        "Country",
        "Latitude",
        "Longitude",
        "PostalCode",
        "Region",
    )
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(),
        "city")
    /**
     * javaObjectType asks for the boxed Double, so the adapter can read and write JSON null for
     * the coordinates.
     */
    private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(
        Double::class.javaObjectType,
        emptySet(),
        "latitude")

    override fun toString(): String = "GeneratedJsonAdapter(EndpointLocation)"
    override fun fromJson(reader: JsonReader): EndpointLocation {
        var city: String? = null
        var isCitySet = false
        var country: String? = null
        var isCountrySet = false
        var latitude: Double? = null
        var isLatitudeSet = false
        var longitude: Double? = null
        var isLongitudeSet = false
        var postalCode: String? = null
        var isPostalCodeSet = false
        var region: String? = null
        var isRegionSet = false
        reader.beginObject()
        while (reader.hasNext()) {
            // -1 covers every key not in options; a duplicated key is read again and the later
            // value wins.
            when (reader.selectName(options)) {
                0 -> {
                    city = nullableStringAdapter.fromJson(reader)
                    isCitySet = true
                }
                1 -> {
                    country = nullableStringAdapter.fromJson(reader)
                    isCountrySet = true
                }
                2 -> {
                    latitude = nullableDoubleAdapter.fromJson(reader)
                    isLatitudeSet = true
                }
                3 -> {
                    longitude = nullableDoubleAdapter.fromJson(reader)
                    isLongitudeSet = true
                }
                4 -> {
                    postalCode = nullableStringAdapter.fromJson(reader)
                    isPostalCodeSet = true
                }
                5 -> {
                    region = nullableStringAdapter.fromJson(reader)
                    isRegionSet = true
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Example: {"City":"A"} yields city "A", while latitude, longitude and the other fields
        // keep what init found, or null if it found nothing.
        val endpointLocation = EndpointLocation()
        if (isCitySet) {
            endpointLocation.city = city
        }
        if (isCountrySet) {
            endpointLocation.country = country
        }
        if (isLatitudeSet) {
            endpointLocation.latitude = latitude
        }
        if (isLongitudeSet) {
            endpointLocation.longitude = longitude
        }
        if (isPostalCodeSet) {
            endpointLocation.postalCode = postalCode
        }
        if (isRegionSet) {
            endpointLocation.region = region
        }
        return endpointLocation
    }

    override fun toJson(writer: JsonWriter, value: EndpointLocation?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // All six keys are written even when their values are null; the writer's serializeNulls
        // setting decides whether the null entries survive.
        writer.beginObject()
        writer.name("City")
        nullableStringAdapter.toJson(writer, value.city)
        writer.name("Country")
        nullableStringAdapter.toJson(writer, value.country)
        writer.name("Latitude")
        nullableDoubleAdapter.toJson(writer, value.latitude)
        writer.name("Longitude")
        nullableDoubleAdapter.toJson(writer, value.longitude)
        writer.name("PostalCode")
        nullableStringAdapter.toJson(writer, value.postalCode)
        writer.name("Region")
        nullableStringAdapter.toJson(writer, value.region)
        writer.endObject()
    }
}
