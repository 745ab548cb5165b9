package com.obleno.interactivead.internal.model.helper

import com.obleno.interactivead.internal.action.Action.ActionId
import com.obleno.interactivead.internal.model.ActionTypeData
import com.obleno.interactivead.internal.model.BrowseParams
import com.obleno.interactivead.internal.model.CalendarParams
import com.obleno.interactivead.internal.model.CallParams
import com.obleno.interactivead.internal.model.DownloadImageParams
import com.obleno.interactivead.internal.model.DownloadPassParams
import com.obleno.interactivead.internal.model.NavigateParams
import com.obleno.interactivead.internal.model.PermissionParams
import com.obleno.interactivead.internal.model.PlayMediaFileParams
import com.obleno.interactivead.internal.model.SendEmailParams
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.ToJson
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

/** Reads and writes ActionTypeData; the params class follows the id, an unknown id reads as NONE. */
class ActionAdapter {
    private val moshi by lazy { Moshi.Builder().add(DataToStringAdapter()).add(KotlinJsonAdapterFactory()).build() }

    @FromJson
    fun fromJson(reader: JsonReader): ActionTypeData {
        val json = ModelJson(reader, moshi)
        val id = ActionId.values().firstOrNull { it.value == json.id } ?: ActionId.NONE
        val paramsClass = when (id) {
            ActionId.CALL -> CallParams::class.java
            ActionId.BROWSE -> BrowseParams::class.java
            ActionId.NAVIGATE -> NavigateParams::class.java
            ActionId.DOWNLOAD_PASS_FILE -> DownloadPassParams::class.java
            ActionId.DOWNLOAD_IMAGE_FILE -> DownloadImageParams::class.java
            ActionId.SEND_EMAIL -> SendEmailParams::class.java
            ActionId.CALENDAR -> CalendarParams::class.java
            ActionId.PLAY_MEDIA_FILE -> PlayMediaFileParams::class.java
            ActionId.PERMISSION -> PermissionParams::class.java
            ActionId.SKIP, ActionId.IN_APP_NOTIFICATION_DISMISS, ActionId.NONE -> null
        }
        return ActionTypeData(id, json.params(paramsClass), json.notifications(), json.trackingEvents())
    }

    @ToJson
    fun toJson(writer: JsonWriter, value: ActionTypeData) {
        ModelJson.write(moshi, writer, value.id.value, value.params, value.notifications, value.trackingEvents)
    }
}
