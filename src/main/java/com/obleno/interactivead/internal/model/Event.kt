package com.obleno.interactivead.internal.model

import com.obleno.interactivead.internal.action.Action
import com.obleno.interactivead.internal.detection.Detector

/** An ad's interactive data: its events. */
data class EventContainer(val events: List<Event> = emptyList())

/** One interaction: how it is detected and what it then does. */
data class Event(val method: MethodTypeData, val action: ActionTypeData? = null)

/**
 * A detection method. [params] is ShakeParams, InAppNotificationParams, SpeechParams or TapTapParams
 * by [id]; [notifications] and [trackingEvents] are keyed by InteractiveAdEvent labels.
 */
data class MethodTypeData(
    val id: Detector.DetectionId,
    val params: Any? = null,
    val notifications: Map<String, InteractiveNotification>? = null,
    val trackingEvents: Map<String, List<String>> = emptyMap()
)

/** An action, with its params class chosen by [id] (BrowseParams for BROWSE, ...). */
data class ActionTypeData(
    val id: Action.ActionId,
    val params: Any? = null,
    val notifications: Map<String, InteractiveNotification>? = null,
    val trackingEvents: Map<String, List<String>>? = null
)

/** A local notification shown when its tracking event fires. */
data class InteractiveNotification(val title: String = "", val text: String = "", val bigIconURL: String? = null)
