/*
 * Reads and writes BatchItem as a JSON object with the single key "BatchItem", whose value goes
 * through a Moshi adapter for a map from strings to EventsBatch. fromJson skips any other key and
 * throws when the key is missing or its value is null. toJson throws on a null BatchItem unless
 * the adapter is wrapped with nullSafe.
 */
package com.obleno.core.analytics.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

@Suppress("VARIABLE_NAME", "NAME_IN_CAMEL_CASE", "JSON_FORMAT_REDUNDANT",
    "JSON_FORMAT_REDUNDANT_DEFAULT", "unused")
internal class BatchItemJsonAdapter(moshi: Moshi) : JsonAdapter<BatchItem>() {
  /**
   * "BatchItem" is option 0, so selectName returns 0 for it and -1 for any other key.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("BatchItem")

  private val mapOfStringEventsBatchAdapter: JsonAdapter<Map<String, EventsBatch>> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
      EventsBatch::class.java), setOf(), "eventsBatchMap")

  override fun fromJson(reader: JsonReader): BatchItem {
    reader.beginObject()
    var eventsBatchMap: Map<String, EventsBatch>? = null
    while (reader.hasNext()) {
      // If "BatchItem" appears twice, the later value overwrites the earlier one.
      when (reader.selectName(options)) {
        0 -> eventsBatchMap = mapOfStringEventsBatchAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'eventsBatchMap' was null at ${reader.path}")
        -1 -> {
          // unknown name, skip it
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // For example {"Other":1} leaves the map null after the loop, so this throws
    // JsonDataException.
    return BatchItem(
        eventsBatchMap = eventsBatchMap ?: throw JsonDataException(
            "Required property 'eventsBatchMap' missing at ${reader.path}")
    )
  }

  override fun toJson(writer: JsonWriter, value: BatchItem?): Unit {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("BatchItem")
    mapOfStringEventsBatchAdapter.toJson(writer, value.eventsBatchMap)

    writer.endObject()
  }


  /**
   * 34 is only the starting capacity of the StringBuilder.
   */
  override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("BatchItem").append(')') }
}
