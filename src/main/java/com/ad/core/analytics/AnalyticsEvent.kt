package com.ad.core.analytics

import com.obleno.obfuscated.context.SdkContext
import com.obleno.obfuscated.modules2.AdData2
import com.obleno.obfuscated.modules2.AdManager2
import com.obleno.obfuscated.vast2.MacroContext
import com.squareup.moshi.JsonClass
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Class describing the analytics to be collected.
 */
@JsonClass(generateAdapter = true)
data class AnalyticsEvent(
    /** ID for this event */
    val id: String,

    /** Category for this event */
    val category: String,

    /** Level for this event */
    val level: AnalyticsCollector.Level,

    /** Parameters for this event */
    val params: Map<String, Any>,

    /** Custom params for this event. Optional */
    val customParams: Map<String, Any>? = null
) {
    /**
     * The time at which the event was created, in ISO 8601 format; empty if formatting failed.
     */
    val timestamp: String = run {
        // Evaluated once per instance at construction. It is not a constructor property, so
        // equals, hashCode, copy and JSON ignore it, and copy() stamps a new time.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.getDefault())
        val timeStamp = try {
            dateFormat.format(Date())
        } catch (e: Exception) {
            null
        }
        timeStamp.orEmpty()
    }

    /**
     * The timestamp is left out, so two events with equal fields print the same.
     */
    override fun toString(): String {
        return "AnalyticsEvent(id=$id, category=$category, level=$level, params=$params, customParams=$customParams)"
    }

    companion object {
        /** Builds the standard parameters describing the app state, the ad manager and the current ad. */
        fun buildParams(adManager: AdManager2?, inLine: AdData2?, adMacro: MacroContext?): Map<String, Any> =
            LinkedHashMap<String, Any>().apply {
                put("appState", if (SdkContext.isAppInForeground()) "fg" else "bg")
                // A key is added only when its value is non-null, so a missing ad manager or ad
                // drops keys rather than storing nulls.
                adManager?.analyticsLifecycle?.let { put("adsLifecycleId", it.id) }
                adManager?.ads?.let { put("adCount", it.size) }
                adManager?.adPlayer?.let { put("volume", it.volume) }
                (adManager?.macroContext()?.transactionId ?: adMacro?.transactionId)?.let { put("transactionId", it) }
                inLine?.id?.let { put("adId", it) }
                // skipOffset is always stored as a Double.
                inLine?.skipOffset?.let { put("skipOffset", it.toDouble()) }
                inLine?.adType?.let { put("adType", it.rawValue) }
                // adSystem is added only when every link from the ad to the system value is
                // present.
                inLine?.inlineAd
                    ?.inLine
                    ?.adSystem
                    ?.value
                    ?.let { put("adSystem", it) }
                inLine?.inlineAd?.sequence?.let { put("adSequence", it) }
                inLine?.linearCreative?.creativeId?.let { put("creativeId", it) }
                inLine?.mediaFile?.width?.let { put("width", it) }
                inLine?.mediaFile?.height?.let { put("height", it) }
            }
    }
}
