package com.obleno.interactivead.internal.model.helper

import com.obleno.interactivead.internal.detection.Detector.DetectionId
import com.obleno.interactivead.internal.model.InAppNotificationParams
import com.obleno.interactivead.internal.model.MethodTypeData
import com.obleno.interactivead.internal.model.ShakeParams
import com.obleno.interactivead.internal.model.SpeechParams
import com.obleno.interactivead.internal.model.TapTapParams
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.ToJson
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

/** Reads and writes MethodTypeData; the params class follows the id, an unknown id reads as NONE. */
class MethodAdapter {
    private val moshi by lazy {
        Moshi.Builder().add(ActionAdapter()).add(DataToStringAdapter()).add(KotlinJsonAdapterFactory()).build()
    }

    @FromJson
    fun fromJson(reader: JsonReader): MethodTypeData {
        val json = ModelJson(reader, moshi)
        val id = DetectionId.values().firstOrNull { it.value == json.id } ?: DetectionId.NONE
        val paramsClass = when (id) {
            DetectionId.SHAKE -> ShakeParams::class.java
            DetectionId.IN_APP_NOTIFICATION -> InAppNotificationParams::class.java
            DetectionId.SPEECH -> SpeechParams::class.java
            DetectionId.TAP_TAP -> TapTapParams::class.java
            DetectionId.NONE -> null
        }
        return MethodTypeData(id, json.params(paramsClass), json.notifications(), json.trackingEvents() ?: emptyMap())
    }

    @ToJson
    fun toJson(writer: JsonWriter, value: MethodTypeData) {
        ModelJson.write(moshi, writer, value.id.value, value.params, value.notifications, value.trackingEvents)
    }
}
