/*
 * Converts an Event to and from a JSON object whose keys are the capitalized names declared on
 * Event. Reading walks the object once and matches each key by its index in a fixed options list.
 * It hands each value to a Moshi adapter for strings, maps or Session, then checks the two
 * required fields and builds the Event. Writing emits all ten keys in a fixed order through the
 * same delegate adapters.
 */
package com.obleno.core.analytics.internal.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class EventJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Event>() {

    /**
     * Order matters: selectName returns the position in this list, so index 0 is EventType and 9
     * is Session, and the when branches in fromJson rely on it.
     */
    private val options =
        JsonReader.Options.of("EventType", "Attributes", "Metrics", "Timestamp", "ClientSdkVersion", "AppPackageName", "AppTitle", "AppVersionCode", "SdkName", "Session")

    /**
     * Shared by the two required strings, EventType and Timestamp.
     */
    private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "eventType")

    /**
     * Used for both Attributes and Metrics. The values are typed Any, so Moshi reads a JSON number
     * such as 3 back as the Double 3.0.
     */
    private val nullableMapOfStringAnyAdapter = moshi.adapter<Map<String, Any>?>(
            Types.newParameterizedType(
                    Map::class.java,
                    String::class.java,
                    Any::class.java
            ),
            emptySet(), "attributes"
    )

    /**
     * Serves all five optional string fields, each of which may be absent or JSON null.
     */
    private val nullableStringAdapter = moshi.adapter<String?>(String::class.java, emptySet(), "clientSdkVersion")

    private val nullableSessionAdapter = moshi.adapter<Session?>(Session::class.java, emptySet(), "session")

    /**
     * Throws JsonDataException if the input is not an object, or if a required field is missing or
     * null.
     */
    override fun fromJson(reader: JsonReader): Event {
        reader.beginObject()

        var eventType: String? = null
        var attributes: Map<String, Any>? = null
        var metrics: Map<String, Any>? = null
        var timestamp: String? = null
        var clientSdkVersion: String? = null
        var appPackageName: String? = null
        var appTitle: String? = null
        var appVersionCode: String? = null
        var sdkName: String? = null
        var session: Session? = null

        // Track which optional properties were present, so absent ones keep their defaults
        var attributesSet = false
        var metricsSet = false
        var clientSdkVersionSet = false
        var appPackageNameSet = false
        var appTitleSet = false
        var appVersionCodeSet = false
        var sdkNameSet = false
        var sessionSet = false
        while (reader.hasNext()) {
            // A duplicate key overwrites the earlier value. Matching is exact, so a key such as
            // eventType in another letter case falls to -1 and is skipped.
            when (reader.selectName(this.options)) {
                // A present but null EventType fails here rather than at the missing-field check
                // below.
                0 -> eventType = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'eventType' was null at ${reader.path}"
                )
                1 -> {
                    attributes = nullableMapOfStringAnyAdapter.fromJson(reader)
                    attributesSet = true
                }
                2 -> {
                    metrics = nullableMapOfStringAnyAdapter.fromJson(reader)
                    metricsSet = true
                }
                3 -> {
                    timestamp = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                            "Non-null value 'timestamp' was null at ${reader.path}"
                    )
                }
                4 -> {
                    clientSdkVersion = nullableStringAdapter.fromJson(reader)
                    clientSdkVersionSet = true
                }
                5 -> {
                    appPackageName = nullableStringAdapter.fromJson(reader)
                    appPackageNameSet = true
                }
                6 -> {
                    appTitle = nullableStringAdapter.fromJson(reader)
                    appTitleSet = true
                }
                7 -> {
                    appVersionCode = nullableStringAdapter.fromJson(reader)
                    appVersionCodeSet = true
                }
                8 -> {
                    sdkName = nullableStringAdapter.fromJson(reader)
                    sdkNameSet = true
                }
                9 -> {
                    session = nullableSessionAdapter.fromJson(reader)
                    sessionSet = true
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Both required fields are checked only after the whole object is read, so key order in
        // the input does not matter.
        if (eventType == null) {
            throw JsonDataException("Required property 'eventType' missing at ${reader.path}")
        }
        if (timestamp == null) {
            throw JsonDataException("Required property 'timestamp' missing at ${reader.path}")
        }

        // Built with only the required fields so that the constructor fills in the defaults for
        // the rest.
        val result = Event(
                eventType = eventType,
                timestamp = timestamp
        )

        // Each optional field takes the read value only when its key appeared; otherwise the
        // constructor default stays. For {"EventType":"open","Timestamp":"t1","Foo":1}, Foo is
        // skipped and every optional field keeps its null default.
        return result.copy(
                attributes = if (attributesSet) attributes else result.attributes,
                metrics = if (metricsSet) metrics else result.metrics,
                clientSdkVersion = if (clientSdkVersionSet) clientSdkVersion else result.clientSdkVersion,
                appPackageName = if (appPackageNameSet) appPackageName else result.appPackageName,
                appTitle = if (appTitleSet) appTitle else result.appTitle,
                appVersionCode = if (appVersionCodeSet) appVersionCode else result.appVersionCode,
                sdkName = if (sdkNameSet) sdkName else result.sdkName,
                session = if (sessionSet) session else result.session
        )
    }

    /**
     * Writes keys in the same order as options. Whether null optional fields appear in the output
     * depends on the writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value: Event?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.run {
            beginObject()
            name("EventType")
            stringAdapter.toJson(this, value.eventType)
            name("Attributes")
            nullableMapOfStringAnyAdapter.toJson(this, value.attributes)
            name("Metrics")
            nullableMapOfStringAnyAdapter.toJson(this, value.metrics)
            name("Timestamp")
            stringAdapter.toJson(this, value.timestamp)
            name("ClientSdkVersion")
            nullableStringAdapter.toJson(this, value.clientSdkVersion)
            name("AppPackageName")
            nullableStringAdapter.toJson(this, value.appPackageName)
            name("AppTitle")
            nullableStringAdapter.toJson(this, value.appTitle)
            name("AppVersionCode")
            nullableStringAdapter.toJson(this, value.appVersionCode)
            name("SdkName")
            nullableStringAdapter.toJson(this, value.sdkName)
            name("Session")
            nullableSessionAdapter.toJson(this, value.session)
            endObject()
        }
    }

    /**
     * Name shown when the adapter is printed.
     */
    override fun toString(): String = "GeneratedJsonAdapter(Event)"
}
