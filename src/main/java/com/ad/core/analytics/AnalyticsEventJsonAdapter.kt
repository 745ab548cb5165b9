/*
 * Converts AnalyticsEvent to and from a JSON object with Moshi, using one typed adapter per field
 * type, each taken from the Moshi instance at construction. fromJson matches each name against
 * options by index, keeps values in locals, then builds the event and throws JsonDataException
 * when a required field is missing or null. customParams carries a flag so an absent key keeps the
 * constructor default while an explicit value is used as read. toJson writes the five fields in a
 * fixed order; timestamp is neither read nor written, so a parsed event gets a fresh timestamp
 * from the moment it is built.
 */
package com.ad.core.analytics

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.util.Objects

class AnalyticsEventJsonAdapter(
    moshi: Moshi
) : JsonAdapter<AnalyticsEvent>() {

    /**
     * The position of each name here is the index selectName returns, so it must match the branch
     * numbers 0 to 4 in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
            "id",
            "category",
            "level",
            "params",
            "customParams"
    )

    /**
     * Shared by id and category, since both are non-null strings.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "id")

    private val levelAdapter: JsonAdapter<AnalyticsCollector.Level> =
            moshi.adapter(AnalyticsCollector.Level::class.java, emptySet(), "level")

    private val mapOfStringAnyAdapter: JsonAdapter<Map<String, Any>> = moshi.adapter(
            Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
            emptySet(), "params")

    /**
     * Same map type as the params adapter but typed as nullable, because customParams may be
     * absent or null.
     */
    private val nullableMapOfStringAnyAdapter: JsonAdapter<Map<String, Any>?> =
            moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
            Any::class.java), emptySet(), "customParams")

    override fun toString(): String = "GeneratedJsonAdapter(AnalyticsEvent)"

    override fun fromJson(reader: JsonReader): AnalyticsEvent {
        var id: String? = null
        var category: String? = null
        var level: AnalyticsCollector.Level? = null
        var params: Map<String, Any>? = null
        var customParams: Map<String, Any>? = null
        // Tells an absent customParams key apart from one that was present.
        var customParamsSet = false

        reader.beginObject()
        while (reader.hasNext()) {
            // Returns -1 for any name not in options. If a key is repeated, the later value
            // overwrites the earlier one.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> id = stringAdapter.fromJson(reader)
                        ?: throw JsonDataException("Non-null value 'id' was null at ${reader.path}")
                1 -> category = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'category' was null at ${reader.path}")
                2 -> level = levelAdapter.fromJson(reader)
                        ?: throw JsonDataException(
                                "Non-null value 'level' was null at ${reader.path}")
                3 -> params = mapOfStringAnyAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'params' was null at ${reader.path}")
                4 -> {
                    // A null value is accepted here, unlike the required fields above.
                    customParams = nullableMapOfStringAnyAdapter.fromJson(reader)
                    customParamsSet = true
                }
            }
        }
        reader.endObject()
        // For example, {"id":"a","category":"c","level":"INFO"} passes the loop but throws
        // "Required property 'params' missing". The copy afterwards builds a second event and so
        // takes its timestamp again.
        return AnalyticsEvent(
                id = id ?: throw JsonDataException("Required property 'id' missing at ${reader.path}"),
                category = category ?: throw JsonDataException("Required property 'category' missing at ${reader.path}"),
                level = level ?: throw JsonDataException("Required property 'level' missing at ${reader.path}"),
                params = params ?: throw JsonDataException("Required property 'params' missing at ${reader.path}")
        ).let { it.copy(customParams = if (customParamsSet) customParams else it.customParams) }
    }

    override fun toJson(writer: JsonWriter, value: AnalyticsEvent?) {
        // Throws NullPointerException with this message when value is null, so the value!! below
        // cannot fail.
        Objects.requireNonNull(value, "value was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value!!.id)
        writer.name("category")
        stringAdapter.toJson(writer, value.category)
        writer.name("level")
        levelAdapter.toJson(writer, value.level)
        writer.name("params")
        mapOfStringAnyAdapter.toJson(writer, value.params)
        writer.name("customParams")
        // The customParams key is always written, even when the event has no custom params.
        nullableMapOfStringAnyAdapter.toJson(writer, value.customParams)
        writer.endObject()
    }
}
