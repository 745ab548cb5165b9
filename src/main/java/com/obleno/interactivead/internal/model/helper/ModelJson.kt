package com.obleno.interactivead.internal.model.helper

import com.obleno.interactivead.internal.model.InteractiveNotification
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

/*
 * The shape MethodAdapter and ActionAdapter share:
 * {"id": "<constant name>", "params": {...}, "notifications": {"<label>": {"title", "text", "bigIconURL"}},
 *  "trackingEvents": {"<label>": ["<url>", ...]}}.
 */

private val notificationsType = Types.newParameterizedType(Map::class.java, String::class.java, InteractiveNotification::class.java)
private val trackingEventsType = Types.newParameterizedType(
    Map::class.java, String::class.java, Types.newParameterizedType(List::class.java, String::class.java)
)

/** One method or action object; params are read as [paramsClass], or dropped when it is null. */
internal class ModelJson(reader: JsonReader, private val moshi: Moshi) {
    private val json = reader.readJsonValue() as? Map<*, *> ?: throw JsonDataException("Expected an object at ${reader.path}")
    val id = json["id"]

    fun params(paramsClass: Class<*>?): Any? = paramsClass?.let { type -> json["params"]?.let { moshi.adapter(type).fromJsonValue(it) } }

    fun notifications(): Map<String, InteractiveNotification>? =
        json["notifications"]?.let { moshi.adapter<Map<String, InteractiveNotification>>(notificationsType).fromJsonValue(it) }

    fun trackingEvents(): Map<String, List<String>>? =
        json["trackingEvents"]?.let { moshi.adapter<Map<String, List<String>>>(trackingEventsType).fromJsonValue(it) }

    companion object {
        fun write(
            moshi: Moshi, writer: JsonWriter, id: String, params: Any?,
            notifications: Map<String, InteractiveNotification>?, trackingEvents: Map<String, List<String>>?
        ) {
            writer.jsonValue(mapOf(
                "id" to id,
                "params" to params?.let { (moshi.adapter(it.javaClass) as JsonAdapter<Any>).toJsonValue(it) },
                "notifications" to notifications?.let { moshi.adapter<Map<String, InteractiveNotification>>(notificationsType).toJsonValue(it) },
                "trackingEvents" to trackingEvents
            ))
        }
    }
}
