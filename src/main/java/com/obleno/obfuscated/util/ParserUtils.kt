/*
 * Gathers independent internal helpers: text parsers for clock-style durations, percentages and
 * loose booleans, plus small wrappers around StringBuilder, an XML tag reader, activity-transition
 * lists and locale-aware string comparison. None of them keeps state or calls another, so they can
 * be used in any order.
 */
package com.obleno.obfuscated.util

import com.obleno.obfuscated.xml.XmlEventType
import com.obleno.obfuscated.xml.XmlTagReader
import com.google.android.gms.location.ActivityTransition
import com.squareup.moshi.JsonReader
import org.xmlpull.v1.XmlPullParser
import java.util.Locale

/**
 * Returns the builder's whole content after appending the reader's current JSON path, not just the
 * path itself.
 */
internal fun StringBuilder.appendJsonPath(reader: JsonReader): String {
    append(reader.path)
    return this.toString()
}

internal fun String.newStringBuilder(): StringBuilder {
    return StringBuilder(this);
}

internal fun StringBuilder.concatStrings(s1:String, s2: String): String {
    append(s1)
    append(s2)
    return this.toString()
}

internal fun XmlTagReader.getXmlParser(
    xmlTagReaderName: String,
    currentEvent: XmlEventType,
    currentEventOtherwise: String,
    tagName: String,
    idName: String,
): XmlPullParser {
    return this.parser
}

/**
 * "HH:MM:SS[.mmm]" in seconds; null unless it has three parts, none negative, minutes and seconds below 60.
 */
internal fun String.parseDuration(): Double? {
    val components = trim().split(':')
    if (components.count() != 3) return null

    var seconds = 0.0
    // Each part is folded in base 60, so "01:02:03.5" gives (1*60+2)*60+3.5 = 3723.5, and hours
    // have no upper limit.
    components.forEachIndexed { index, s ->
        val value = s.toDoubleOrNull()
        if (value == null || value < 0) return null
        if ((index == 1 || index == 2) && value >= 60) return null
        seconds = seconds * 60 + value
    }

    return seconds
}

internal fun String.parsePercent(): Double? {
    // Splitting on '%' requires exactly one sign, at the end: "50%" gives 50.0, while "50" or
    // "5%0" give null.
    val components = trim().split('%')
    if (components.count() != 2) return null
    if (components[1] != "") return null
    return components[0].toDoubleOrNull()
}

/**
 * Empty text or any other word, such as "no", yields false.
 */
internal fun String.parseLenientBoolean(): Boolean {
    return when {
        trim().equals("true", ignoreCase = true) -> true
        trim().equals("yes", ignoreCase = true) -> true
        trim().equals("1", ignoreCase = true) -> true
        else -> false
    }
}

internal fun addActivityTransition(
    activityType: Int,
    transitionType: Int,
    state: String,
    transitions: MutableList<ActivityTransition>
) {
    transitions.add(
        ActivityTransition.Builder()
            .setActivityType(activityType)
            .setActivityTransition(transitionType)
            .build()
    )
}

internal fun String.equalsInLocale(
    english: Locale,
    lowerCaseState: String,
    state: String,
): Boolean {
    return state == this.lowercase(english)
}
