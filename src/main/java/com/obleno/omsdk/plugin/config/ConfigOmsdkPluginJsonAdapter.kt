package com.obleno.omsdk.plugin.config

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/** Reads and writes ConfigOmsdkPlugin; a missing "enabled" keeps the default. */
class ConfigOmsdkPluginJsonAdapter(moshi: Moshi) : JsonAdapter<ConfigOmsdkPlugin>() {

    private val options: JsonReader.Options = JsonReader.Options.of("enabled")

    override fun toString(): String = "GeneratedJsonAdapter(ConfigOmsdkPlugin)"

    override fun toJson(writer: JsonWriter, value: ConfigOmsdkPlugin?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("enabled")
        writer.value(value.enabled)
        writer.endObject()
    }

    override fun fromJson(reader: JsonReader): ConfigOmsdkPlugin {
        var enabled: Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    if (reader.peek() == JsonReader.Token.NULL) {
                        throw JsonDataException("Non-null value 'enabled' was null at ${reader.path}")
                    }
                    enabled = reader.nextBoolean()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return if (enabled == null) ConfigOmsdkPlugin() else ConfigOmsdkPlugin(enabled)
    }
}
