package com.obleno.core.zc.internal

import com.ad.core.analytics.AnalyticsCollector
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

/** Reads and writes an analytics level as its raw value ("none", "error", "info"), any case. */
class AnalyticsLevelMoshiAdapter {
    @ToJson
    fun toJson(level: AnalyticsCollector.Level): String = level.rawValue

    /** An unknown level reads as NONE. */
    @FromJson
    fun fromJson(value: String): AnalyticsCollector.Level =
        AnalyticsCollector.Level.values().firstOrNull { it.rawValue.equals(value, true) } ?: AnalyticsCollector.Level.NONE
}
