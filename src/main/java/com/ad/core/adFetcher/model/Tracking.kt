package com.ad.core.adFetcher.model

import com.obleno.obfuscated.util.parseDuration
import com.obleno.obfuscated.util.parsePercent

data class Tracking(
    /** Raw Tracking@event, e.g. "firstQuartile". */
    var event: String? = null,
    /** Raw Tracking@offset: "HH:MM:SS[.mmm]" or "n%". */
    var offset: String? = null,
    /** The tracking URL. */
    var value: String = "",
    var xmlString: String? = null
) {
    /** The offset as seconds or as a percentage (0-100); null when absent or unreadable. */
    fun offsetType(): OffsetType? {
        val offset = offset ?: return null
        offset.parsePercent()?.let { return OffsetType.Percent(it) }
        return offset.parseDuration()?.let { OffsetType.Time(it) }
    }

    sealed class OffsetType {
        data class Time(val value: Double) : OffsetType()
        data class Percent(val value: Double) : OffsetType()
    }

    /** toStringValue() is the VAST Tracking@event name. */
    enum class EventType(private val rawValue: String) {
        CREATIVE_VIEW("creativeView"),
        LOADED("loaded"),
        START("start"),
        FIRST_QUARTILE("firstQuartile"),
        MIDPOINT("midpoint"),
        THIRD_QUARTILE("thirdQuartile"),
        COMPLETE("complete"),
        PROGRESS("progress"),
        MUTE("mute"),
        UNMUTE("unmute"),
        PAUSE("pause"),
        RESUME("resume"),
        SKIP("skip"),
        NOT_USED("notUsed");

        fun toStringValue(): String = rawValue
    }

    enum class MetricType(val rawValue: String) {
        LINEAR_AD_METRIC("linear"),
        COMPANION_AD_METRIC("companion")
    }
}
