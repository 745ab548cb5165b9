package com.obleno.interactivead.config

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/** Moshi adapter for ConfigInteractiveAd; a missing or null key keeps its default. */
internal class ConfigInteractiveAdJsonAdapter(@Suppress("UNUSED_PARAMETER") moshi: Moshi) : JsonAdapter<ConfigInteractiveAd>() {
    private val options = JsonReader.Options.of("enabled", "enableAWSTranscriber", "maxMicOpen", "ignoreSilenceDuration")

    override fun fromJson(reader: JsonReader): ConfigInteractiveAd {
        var config = ConfigInteractiveAd()
        reader.beginObject()
        while (reader.hasNext()) {
            val index = reader.selectName(options)
            if (index == -1 || reader.peek() == JsonReader.Token.NULL) {
                if (index == -1) reader.skipName()
                reader.skipValue()
                continue
            }
            config = when (index) {
                0 -> config.copy(enabled = reader.nextBoolean())
                1 -> config.copy(enableAWSTranscriber = reader.nextBoolean())
                2 -> config.copy(maxMicOpen = reader.nextDouble())
                else -> config.copy(ignoreSilenceDuration = reader.nextBoolean())
            }
        }
        reader.endObject()
        return config
    }

    override fun toJson(writer: JsonWriter, value: ConfigInteractiveAd?) {
        if (value == null) {
            writer.nullValue()
            return
        }
        writer.beginObject()
        writer.name("enabled").value(value.enabled)
        writer.name("enableAWSTranscriber").value(value.enableAWSTranscriber)
        writer.name("maxMicOpen").value(value.maxMicOpen)
        writer.name("ignoreSilenceDuration").value(value.ignoreSilenceDuration)
        writer.endObject()
    }
}
