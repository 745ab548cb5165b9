/*
 * Helper functions for VAST ad playback: expanding bracketed macros in tracking URLs, converting
 * between seconds, milliseconds and HH:MM:SS.mmm timecodes, editing URI query strings, and reading
 * click and verification data from ad models. replaceMacros is the main path. It finds each macro
 * token and picks a value from the MacroContext or a fallback. It then renders that value through
 * macroValueToString, which URL-encodes each supported type and handles lists through
 * joinMacroValues. The other functions stand alone and keep no state of their own; they read
 * SdkContext only for macro fallbacks and DebugFlags only for logging.
 */
package com.obleno.obfuscated.macros

import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.util.Log
import android.view.View
import com.ad.core.adFetcher.model.Ad
import com.ad.core.macro.BreakPosition
import com.ad.core.macro.PlayerCapabilities
import com.ad.core.macro.PlayerState
import com.ad.core.macro.VASTErrorCode
import com.obleno.interactivead.internal.action.Action
import com.obleno.obfuscated.context.SdkContext
import com.obleno.obfuscated.debug.DebugFlags
import com.obleno.obfuscated.interactive2.InteractiveAdEvent
import com.obleno.obfuscated.interactivity.InteractiveDetectorController
import com.obleno.obfuscated.modules2.AdData2
import com.iab.omid.library.obleno.adsession.AdSession
import com.obleno.obfuscated.vast2.MacroContext
import com.obleno.obfuscated.vast2.MacroValueHolder
import com.obleno.obfuscated.vast2.ServerIntermediaryMode
import java.io.PrintWriter
import java.io.StringWriter
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.URL
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.zip.GZIPInputStream
import kotlin.math.roundToLong

internal fun AdSession.checkNotFinished() {
    if (isFinished) {
        throw IllegalStateException("AdSession is finished")
    }
}

/**
 * A session that was started and then finished still fails here, with the "finished" message from
 * checkNotFinished.
 */
internal fun AdSession.checkStarted() {
    if (!isStarted()) {
        throw IllegalStateException("AdSession is not started")
    }
    checkNotFinished()
}

/**
 * The runtime type picks the rendering: a Double is treated as seconds and becomes a timecode, a
 * List becomes comma-joined values, and any type not listed yields an empty string.
 */
internal fun macroValueToString(value: Any): String {
    return when (value) {
        is String -> urlEncode(value)
        is Date -> {
            // Timestamps are reported in the UTC time zone
            val isoDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US);
            // Fixing the zone makes the output independent of the device's default time zone.
            isoDate.timeZone = TimeZone.getTimeZone("GMT+00:00")
            urlEncode(isoDate.format(value));
        }
        is Int -> urlEncode(value.toString())
        is Double -> formatTimecode(value)
        is BreakPosition -> urlEncode(value.rawValue.toString())
        is ServerIntermediaryMode -> urlEncode(value.value.toString())
        is VASTErrorCode -> urlEncode(value.toInt().toString())
        is PlayerCapabilities -> urlEncode(value.rawValue)
        is PlayerState -> urlEncode(value.rawValue)
        is Ad.AdType -> urlEncode(value.rawValue)
        is MacroValueHolder -> urlEncode(value.value.toString())
        is List<*> -> joinMacroValues(value)
        else -> ""
    }
}

/**
 * Replaces VAST macros in the given string.
 */
internal fun String.replaceMacros(ctx: MacroContext?): String {
    // A macro is [NAME], also URL-encoded as %5BNAME%5D
    val macroRegex = Regex("\\[[A-Z_]+]|%5B[A-Z_]+%5D", RegexOption.IGNORE_CASE)
    // The next search starts after each substituted value, so text inserted by a replacement is
    // never scanned again as a macro.
    var searchIndex = 0
    var text: String = this

    while (true) {
        val match = macroRegex.find(text, searchIndex) ?: break
        val original = text.subSequence(match.range)
        val macro = try {
            // Decoding turns the percent-encoded form into the bracketed form before lookup; if
            // decoding throws, the raw matched text is looked up instead.
            VastMacro.fromValue(URLDecoder.decode(original.toString(), "UTF-8"))
        } catch (e: java.lang.Exception) {
            VastMacro.fromValue(original.toString())
        }

        // Tokens that match the pattern but name no known macro are left untouched and skipped
        // below.
        if (macro != null) {
            // Ad tracking counts as limited unless the context says otherwise
            val limitAdTracking = ctx?.limitAdTracking ?: true
            val value = when (macro) {
                VastMacro.TIMESTAMP -> macroValueToString(ctx?.timestamp ?: Date())
                VastMacro.CACHE_BUSTING ->
                    macroValueToString(ctx?.cacheBusting ?: (10000000 + Math.random() * 90000000).toInt())
                // Branches with no context value and no fallback yield null, which becomes "-1"
                // below.
                VastMacro.CONTENT_PLAYHEAD -> ctx?.contentPlayHead?.let { macroValueToString(it) }
                VastMacro.MEDIA_PLAYHEAD -> ctx?.mediaPlayHead?.let { macroValueToString(it) }
                VastMacro.BREAK_POSITION -> ctx?.breakPosition?.let { macroValueToString(it) }
                    ?: SdkContext.integratorContext?.breakPosition?.let { macroValueToString(it) }
                VastMacro.BLOCKED_AD_CATEGORIES -> ctx?.blockedAdCategories?.let { macroValueToString(it) }
                    ?: macroValueToString("")
                VastMacro.AD_COUNT -> ctx?.adCount?.let { macroValueToString(it) }
                VastMacro.TRANSACTION_ID -> ctx?.transactionId?.let { macroValueToString(it) }
                VastMacro.AD_TYPE -> ctx?.adType?.let { macroValueToString(it) }
                    ?: SdkContext.integratorContext?.adType?.let { macroValueToString(it) }
                    ?: macroValueToString(Ad.AdType.AUDIO) // default is Audio
                // When tracking is limited, which includes a null context, IFA is always "-2",
                // whatever ctx.ifa holds.
                VastMacro.IFA -> if (limitAdTracking) {
                    macroValueToString("-2")
                } else {
                    ctx?.ifa?.let { macroValueToString(it) }
                }
                VastMacro.IFA_TYPE -> ctx?.ifaType?.let { macroValueToString(it) }
                    ?: macroValueToString("aaid")
                VastMacro.CLIENT_UA -> ctx?.clientUA?.let { macroValueToString(it) }
                    ?: VastMacro.userAgent(SdkContext.integratorContext?.contentPlayer)?.let { macroValueToString(it) }
                VastMacro.DEVICE_UA -> ctx?.deviceUA?.let { macroValueToString(it) }
                    ?: VastMacro.deviceInfo()?.let { macroValueToString(it) }
                VastMacro.SERVER_SIDE -> ctx?.serverSide?.let { macroValueToString(it) }
                    ?: macroValueToString(ServerIntermediaryMode.CLIENT_WITHOUT_SERVER_INTERMEDIARY)
                VastMacro.APP_BUNDLE -> ctx?.appBundle?.let { macroValueToString(it) }
                    ?: SdkContext.appContext?.packageName?.let { macroValueToString(it) }
                VastMacro.VAST_VERSIONS -> ctx?.vastVersions?.let { macroValueToString(it) }
                    ?: macroValueToString(MacroValueHolder.VastVersionSupplier.get())
                VastMacro.PLAYER_CAPABILITIES -> ctx?.playerCapabilities?.let { macroValueToString(it) }
                    ?: macroValueToString("")
                VastMacro.PLAYER_STATE -> ctx?.playerState?.let { macroValueToString(it) }
                    ?: macroValueToString("")
                VastMacro.AD_PLAYHEAD -> ctx?.adPlayHead?.let { macroValueToString(it) }
                VastMacro.ASSET_URI -> ctx?.assetUri?.let { macroValueToString(it) }
                VastMacro.AD_SERVING_ID -> ctx?.adServingId?.let { macroValueToString(it) }
                VastMacro.ERROR_CODE -> ctx?.errorCode?.let { macroValueToString(it) }
                // This value is inserted without encoding; digits need none.
                VastMacro.LIMIT_AD_TRACKING -> if (limitAdTracking) "1" else "0"
                else -> null
            } ?: "-1"

            // Example: a 14-character token starting at index 5, replaced by an 8-character value,
            // sets searchIndex to 13, the first character after the inserted value.
            text = text.replaceRange(match.range, value)
            searchIndex = match.range.first + value.length
            continue // Match more macros
        }
        // Skips an unrecognised token: range.last + 1 is the first character after it.
        searchIndex = match.range.last + 1
    }
    return text
}

internal fun Double.roundToScale(scale: Int): Double {
    val p = if (scale < 0) 0 else scale
    // A negative scale is treated as 0. BigDecimal(this) uses the exact binary value, so 2.675
    // rounds to 2.67 at scale 2, because its stored value is slightly below 2.675.
    return BigDecimal(this).setScale(p, RoundingMode.HALF_UP).toDouble()
}

internal fun Long.millisToSeconds(): Double {
    return this.toDouble() / 1000.0
}

/**
 * Returns the view's z value, or 0 before Lollipop.
 */
@Suppress("DEPRECATION")
internal fun View.getZCompat(): Float {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        this.z
    } else {
        0f
    }
}

@Suppress("DEPRECATION")
internal fun dpToPx(context: Context, dp: Int): Int {
    // toInt truncates: 3 dp at density 1.5 is 4.5, giving 4 px.
    return (dp * context.resources.displayMetrics.density).toInt()
}

/**
 *
 * Add the string to the uri.
 *
 * If the string cannot be appended to the uri, return the original uri.
 */
internal fun Uri.appendString(customString: String): Uri {
    if (customString.isEmpty()) {
        return this
    }
    return try {
        // The string is joined as is, with no "?" or "&" added, so the caller must supply any
        // separator.
        Uri.parse("${toString()}${customString}")
    } catch (e: Exception) {
        this
    }
}

internal fun Uri.addUriParameter(key: String, newValue: String): Uri {
    if (key.isEmpty() || newValue.isEmpty()) {
        return this
    }

    // The query is rebuilt in its original order, with key's value swapped in place or appended at
    // the end. Example: "?a=1&b=2" with key a gives "?a=new&b=2"; with key c it gives
    // "?a=1&b=2&c=new". Names come from a set and getQueryParameter returns the first value, so a
    // repeated name keeps only its first value.
    val queryParamNames = queryParameterNames
    val newUri = buildUpon().clearQuery()
    var found = false
    for (name in queryParamNames) {
        newUri.appendQueryParameter(name, if (name == key) newValue else getQueryParameter(name))
        if (name == key) {
            found = true
        }
    }

    if (!found) {
        newUri.appendQueryParameter(key, newValue)
    }

    return newUri.build()
}

internal fun AdData2.adType(): Ad.AdType {
    // The inline ad's own type wins; otherwise an ad with neither a media URL nor a media file
    // counts as audio.
    inlineAd?.adTypeEnumValue()?.let {
        return it
    }
    return when {
        mediaUrlString == null && mediaFile == null -> {
            Ad.AdType.AUDIO
        }
        else -> {
            Ad.AdType.VIDEO
        }
    }
}

internal fun String?.percentOf(value: Double?): Double? {
    val percent = this
    if (value == null || percent == null) {
        return null
    }

    // Example: "50%" of 30.0 gives 15.0; "150%" is clamped to 100 and gives 30.0; "50" without "%"
    // and "abc%" both give null.
    return if (percent.contains("%")) {
        try {
            val to = percent.indexOf("%")
            val percentValue = percent.substring(0, to).toDouble().coerceAtLeast(0.0).coerceAtMost(100.0)
            value * percentValue / 100
        } catch (e: Exception) {
            null
        }

    } else {
        null
    }
}

internal fun formatTimecode(value: Double): String {
    // Rounded to whole milliseconds first, so 0.9996 s carries into 00:00:01.000.
    val millis = (value * 1000).roundToLong()
    // Hours are not wrapped. Example: 3725.5 gives millis 3725500, seconds 3725, h 1, m 2, s 5, ms
    // 500, so "01:02:05.500" before encoding; Uri.encode then turns each colon into %3A.
    val seconds = (millis / 1000).toInt()
    val s = seconds % 60
    val m = seconds / 60 % 60
    val h = seconds / 60 / 60
    val ms = (millis % 1000).toInt()
    return urlEncode(String.format(Locale.US, "%02d:%02d:%02d.%03d", h, m, s, ms))
}

internal fun Exception.stackTraceString(): String {
    val sw = StringWriter()
    this.printStackTrace(PrintWriter(sw))
    return sw.toString()
}

internal fun String.decodeBase64(): String? {
    var parsedString: String? = null
    try {
        // Invalid Base64 gives null. Bytes that decode but are not valid UTF-8 come back with
        // replacement characters rather than failing.
        parsedString = String(Base64.decode(this, Base64.DEFAULT), Charsets.UTF_8)
    } catch (e: IllegalArgumentException) {
        // Not valid Base64
    }
    return parsedString
}

internal fun joinMacroValues(list: List<*>): String {
    return list.joinToString(",") {
        // Each element is encoded on its own, while the commas between them stay literal; null
        // elements become empty, so [1, null, 3] gives "1,,3".
        it?.let(::macroValueToString) ?: ""
    }
}

internal fun ByteArray.gunzipToString(): String? {
    if (this.isEmpty()) {
        return null
    }

    return try {
        // The buffer size equals the compressed length. use closes the reader, and so the stream,
        // even when reading throws.
        GZIPInputStream(
            this.inputStream(),
            this.size
        ).bufferedReader().use { it.readText() }
    } catch (e: Exception) {
        // Decompression failed
        null
    }
}

/**
 * Listeners of any other class cause a ClassCastException here.
 */
internal fun Action.Listener.actionTrackEvent(action: Action, event: InteractiveAdEvent, options: Map<String, String>? = null) {
    (this as InteractiveDetectorController).onActionTrackingEvent(action, event, options)
}

internal fun requireNotNull(value: Any?, message: String) {
    if (value == null) {
        throw IllegalArgumentException(message)
    }
}

internal fun logError(message: String?, exception: Exception?) {
    // && binds tighter than ||, so a non-null exception is always logged, while a message alone is
    // logged only when DebugFlags.enabled is set.
    if (DebugFlags.enabled && !message.isNullOrEmpty() || exception != null) {
        Log.e("OMIDLIB", message, exception)
    }
}

internal fun String?.requireNotEmpty(message: String) {
    if (isNullOrEmpty()) {
        throw IllegalArgumentException(message)
    }
}

internal fun isEmptyOrBlank(string: CharSequence?): Boolean {
    // True for null, for empty text and for text made only of whitespace.
    return string == null || string.isEmpty() || string.isBlank()
}

internal fun Double.secondsToMillis() : Long{
    // toLong truncates toward zero: 1.9999 s gives 1999 ms, and a negative value gives a negative
    // result.
    return (this * 1000).toLong()
}

internal fun Double.secondsToNanos() : Long{
    return (this * 1000000000).toLong()
}

internal fun View.visibilityIssue(): String? {
    val objReason: String?

    // isAttachedToWindow is only available from KitKat on
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !isAttachedToWindow) {
        objReason = "notAttached"
    } else if (visibility != View.VISIBLE) {
        objReason = when (visibility) {
            View.GONE -> "viewGone"
            View.INVISIBLE -> "viewInvisible"
            else -> "viewNotVisible"
        }
    } else if (alpha == 0f) {
        objReason = "viewAlphaZero"
    } else {
        objReason = null
    }

    return objReason

}

internal fun String.extractAdVerifications(): String? {
    return try {
        val startPattern = "<Extension type=\"AdVerifications\""
        // Takes the first AdVerifications Extension, from its opening tag through the first
        // closing tag after it. If either tag is missing, indexOf returns -1, substring throws,
        // and the catch returns null.
        this.substring(
            this.indexOf(startPattern, ignoreCase = true),
            this.indexOf("</Extension>", this.indexOf(startPattern, ignoreCase = true), ignoreCase = true)
                + "</Extension>".length
        )
    } catch (e: Exception) {
        null
    }
}

internal fun String.appendQueryParams(queryParams: String): String {
    var newUrlString = this
    if (this.isNotEmpty() && queryParams.isNotEmpty()) {
        try {
            val hasQueryParams =
                URL(this)
                    .query?.isNotEmpty() == true
            val queryStringSeparator = if (hasQueryParams) {
                val lastChar = this.substring(this.length - 1)
                if (lastChar.equals("&", ignoreCase = true)) "" else "&"
            } else {
                val lastChar = this.substring(this.length - 1)
                if (lastChar.equals("?", ignoreCase = true)) "" else "?"
            }
            newUrlString =
                this + queryStringSeparator + queryParams
        } catch (e: Exception) {
        }
    }
    return newUrlString
}

internal fun AdData2.collectClickTrackingUrls(): List<String> {
    val allUrls = mutableListOf<String>()

    // Inline click-tracking URLs come first, then each wrapper's in order; null values are dropped
    // and duplicates are kept.
    linearCreative?.linear?.videoClicks?.clickTrackingList?.let { clickTrackings ->
        allUrls.addAll(clickTrackings.mapNotNull { it.value })
    }

    wrapperAds?.forEach { ad ->
        ad.wrapper?.creatives?.forEach { creative ->
            creative.linear?.videoClicks?.clickTrackingList?.let { clickTrackings ->
                allUrls.addAll(clickTrackings.mapNotNull { it.value })
            }
        }
    }

    return allUrls.toList()
}

internal fun AdData2.clickThroughUrl(): String? {
    // Only the inline linear creative is read; wrappers are not consulted.
    return linearCreative?.linear?.videoClicks?.clickThrough?.value
}

internal fun urlEncode(value: String): String {
    return try {
        // No characters are passed as allowed, so everything except letters, digits and -_.!~*'()
        // is percent-encoded.
        Uri.encode(value)
    } catch (e: Exception) {
        ""
    }
}

internal fun String?.parseTimecode() : Double?{
    var durationDouble: Double? = null
    this?.split(":")?.let {
        durationDouble = try {
            val hour = it[0].toInt()
            val min = it[1].toInt()
            val secondParts = if (it[2].contains('.')) it[2].split(".") else listOf(it[2])
            val duration = secondParts[0].toInt()
            val ms = if (secondParts.size == 2) secondParts[1].toInt() else 0

            // Each field may be at most 60. The fraction is read as an integer count of
            // milliseconds, so "00:00:05.250" gives 5.25 but "01:02:05.5" gives 3725.005. Input
            // with fewer than three colon-separated parts, or with non-numeric fields, throws, and
            // the catch returns null.
            if (duration <= 60 && min <= 60 && hour <= 60) {
                ((duration.toLong() + min * 60 + hour * 3600) * 1000 + ms).toDouble() / 1000
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }
    return durationDouble
}
