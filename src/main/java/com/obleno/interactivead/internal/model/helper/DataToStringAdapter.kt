package com.obleno.interactivead.internal.model.helper

import android.net.Uri
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.ToJson

/**
 * Lets a String field hold JSON data: an object or array (a nested interactive payload such as
 * PlayMediaFileParams.interactiveInfo) is kept as its percent-encoded JSON text, the form the
 * ad's interactive data arrives in; other values are read as text.
 */
class DataToStringAdapter {
    private val anyAdapter by lazy { Moshi.Builder().build().adapter(Any::class.java) }

    @FromJson
    fun fromJson(reader: JsonReader): String? = when (reader.peek()) {
        JsonReader.Token.BEGIN_OBJECT, JsonReader.Token.BEGIN_ARRAY -> Uri.encode(anyAdapter.toJson(reader.readJsonValue()))
        JsonReader.Token.NULL -> reader.nextNull()
        JsonReader.Token.BOOLEAN -> reader.nextBoolean().toString()
        else -> reader.nextString()
    }

    @ToJson
    fun toJson(writer: JsonWriter, value: String?) {
        writer.value(value)
    }
}
