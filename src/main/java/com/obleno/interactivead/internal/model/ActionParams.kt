package com.obleno.interactivead.internal.model

data class BrowseParams(val url: String? = null)

data class CallParams(val number: String = "", val directCall: Boolean = false)

/** Times in epoch milliseconds; rFreq and rCount make the RRULE ("FREQ=WEEKLY;COUNT=4"). */
data class CalendarParams(
    val beginTime: Long? = null,
    val endTime: Long? = null,
    val title: String? = null,
    val description: String? = null,
    val allDay: Boolean? = null,
    val availability: Int? = null,
    val eventLocation: String? = null,
    val mail: String? = null,
    val rFreq: String? = null,
    val rCount: Int? = null
)

data class DownloadImageParams(val imageUrl: String, val imageTitle: String? = null, val imageDescription: String? = null)

data class DownloadPassParams(val passFileUrl: String? = null, val passMimeType: String? = null, val fallbackImageUrl: String? = null)

data class NavigateParams(
    val query: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val label: String? = null,
    val navigationApp: String? = null,
    val fallbackUri: String? = null
)

/** An extended ad: [mediaFileDuration] in milliseconds; [interactiveInfo] is its own interactive data. */
data class PlayMediaFileParams(val mediaFile: String? = null, val mediaFileDuration: Long = 0, val interactiveInfo: String? = null)

/** [mail]: comma-separated recipients. */
data class SendEmailParams(val mail: String? = null, val subject: String? = null, val body: String? = null)

/** [permission]: an Android permission name, e.g. "android.permission.RECORD_AUDIO". */
data class PermissionParams(val permission: String? = null)
