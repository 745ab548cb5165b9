/*
 * Converts EndpointDemographic to and from a JSON object whose seven string keys are capitalized
 * forms of its properties, for example Timezone for timeZone. Writing emits every key in a fixed
 * order through one shared nullable String adapter. Reading stores each recognized key in a local
 * variable with a matching set-flag and skips unknown keys. It then copies the flagged values over
 * a default-constructed instance, so absent keys keep their defaults while keys sent as null
 * replace them.
 */
package com.obleno.core.analytics.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class EndpointDemographicJsonAdapter(
    moshi: Moshi
) : JsonAdapter<EndpointDemographic>() {

    /**
     * Positions in this list are the indices selectName returns in fromJson, so reordering these
     * names means renumbering the when branches to match.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "Make",
        "Model",
        "ModelVersion",
        "Timezone",
        "AppVersion",
        "Platform",
        "PlatformVersion",
    )
    /**
     * One nullable String adapter is shared by all seven fields, even though it is labelled
     * "make".
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(),
        "make")

    override fun toString(): String = "GeneratedJsonAdapter(EndpointDemographic)"
    override fun toJson(writer: JsonWriter, value: EndpointDemographic?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every key is written in the same order as options, including null-valued ones; the
        // writer's serializeNulls setting decides whether those null entries actually appear in
        // the output.
        writer.beginObject()
        writer.name("Make")
        nullableStringAdapter.toJson(writer, value.make)
        writer.name("Model")
        nullableStringAdapter.toJson(writer, value.model)
        writer.name("ModelVersion")
        nullableStringAdapter.toJson(writer, value.modelVersion)
        writer.name("Timezone")
        nullableStringAdapter.toJson(writer, value.timeZone)
        writer.name("AppVersion")
        nullableStringAdapter.toJson(writer, value.appVersion)
        writer.name("Platform")
        nullableStringAdapter.toJson(writer, value.platform)
        writer.name("PlatformVersion")
        nullableStringAdapter.toJson(writer, value.platformVersion)
        writer.endObject()
    }

    override fun fromJson(reader: JsonReader): EndpointDemographic {
        // Each value has a paired flag because a null local alone cannot tell a key sent as JSON
        // null from a key that never appeared.
        var make: String? = null
        var isMakeSet = false
        var model: String? = null
        var isModelSet = false
        var modelVersion: String? = null
        var isModelVersionSet = false
        var timezone: String? = null
        var isTimezoneSet = false
        var appVersion: String? = null
        var isAppVersionSet = false
        var platform: String? = null
        var isPlatformSet = false
        var platformVersion: String? = null
        var isPlatformVersionSet = false
        reader.beginObject()
        while (reader.hasNext()) {
            // Returns the index of the matched name in options, or -1 for any other key; a key
            // repeated in the JSON is read again and the last value wins.
            when (reader.selectName(options)) {
                0 -> {
                    make = nullableStringAdapter.fromJson(reader)
                    isMakeSet = true
                }
                1 -> {
                    model = nullableStringAdapter.fromJson(reader)
                    isModelSet = true
                }
                2 -> {
                    modelVersion = nullableStringAdapter.fromJson(reader)
                    isModelVersionSet = true
                }
                3 -> {
                    timezone = nullableStringAdapter.fromJson(reader)
                    isTimezoneSet = true
                }
                4 -> {
                    appVersion = nullableStringAdapter.fromJson(reader)
                    isAppVersionSet = true
                }
                5 -> {
                    platform = nullableStringAdapter.fromJson(reader)
                    isPlatformSet = true
                }
                6 -> {
                    platformVersion = nullableStringAdapter.fromJson(reader)
                    isPlatformVersionSet = true
                }
                -1 -> {
                    // Both the name and the value of an unknown key must be consumed, or the next
                    // hasNext/selectName call would start in the middle of a pair.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Start from the defaults and only override properties present in the JSON
        val endpointDemographic = EndpointDemographic()
        // Example: {"Make":null,"Platform":"x"} gives make null and platform "x", while the five
        // absent fields keep whatever EndpointDemographic() assigns them.
        return endpointDemographic.copy(
            make = if (isMakeSet) make else endpointDemographic.make,
            model = if (isModelSet) model else endpointDemographic.model,
            modelVersion = if (isModelVersionSet) modelVersion else endpointDemographic.modelVersion,
            timeZone = if (isTimezoneSet) timezone else endpointDemographic.timeZone,
            appVersion = if (isAppVersionSet) appVersion else endpointDemographic.appVersion,
            platform = if (isPlatformSet) platform else endpointDemographic.platform,
            platformVersion = if (isPlatformVersionSet) platformVersion else endpointDemographic.platformVersion
        )
    }
}
