package com.obleno.interactivead.internal.model

/**
 * What every detection method carries: how long the ad plays before the detector starts, and
 * how long it keeps listening after the ad ends (negative: until the detector is released).
 */
interface DetectorParams {
    val initialInactivityTimeInMillis: Long
    val extendableTimeInMillis: Long
}

data class ShakeParams(
    override val initialInactivityTimeInMillis: Long = 0,
    override val extendableTimeInMillis: Long = 0,
    val vibrate: Boolean? = null
) : DetectorParams

data class TapTapParams(
    override val initialInactivityTimeInMillis: Long = 0,
    override val extendableTimeInMillis: Long = 0,
    val vibrate: Boolean? = null
) : DetectorParams

/** A keyword with its own action, stored under [id]. */
data class SpeechKeyword(val id: Int, val triggerKeyword: List<String> = emptyList(), val action: ActionTypeData? = null)

/** Times in milliseconds; silenceStartPosition is the ad position where the microphone opens. */
data class SpeechParams(
    val triggerKeyword: List<String>? = null,
    val multipleKeywords: List<SpeechKeyword>? = null,
    val language: String? = null,
    val silenceStartPosition: Long? = null,
    val silenceDuration: Long? = null,
    val variableListening: Boolean = false,
    override val extendableTimeInMillis: Long = 0,
    override val initialInactivityTimeInMillis: Long = 0,
    val vibrate: Boolean? = null,
    val isExtendedAd: Boolean = false
) : DetectorParams

/** A dialog button; pressing it runs [actionType], stored under [id]. */
data class InAppNotificationButton(val id: Int, val title: String? = null, val actionType: ActionTypeData? = null)

data class InAppNotificationParams(
    override val initialInactivityTimeInMillis: Long = 0,
    override val extendableTimeInMillis: Long = 0,
    val title: String? = null,
    val text: String? = null,
    val buttons: List<InAppNotificationButton>? = null
) : DetectorParams
