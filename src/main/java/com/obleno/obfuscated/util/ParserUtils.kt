package com.obleno.obfuscated.util

import com.obleno.obfuscated.xml.XmlEventType
import com.obleno.obfuscated.xml.XmlTagReader
import com.google.android.gms.location.ActivityTransition
import com.squareup.moshi.JsonReader
import org.xmlpull.v1.XmlPullParser
import java.util.Locale

/**
 * Appends the reader's current JSON path and returns the whole builder text, including anything
 * already in the builder.
 */
internal fun StringBuilder.appendJsonPath(reader: JsonReader): String {
    append(reader.path)
    return this.toString()
}

internal fun String.newStringBuilder(): StringBuilder {
    return StringBuilder(this);
}

/**
 * Mutates the receiver: both strings stay in the builder after the returned snapshot.
 */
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
    return this.getParser();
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

/**
 * Lowercases the receiver with the given locale and compares it, case-sensitively, with state.
 */
internal fun String.equalsInLocale(
    english: Locale,
    lowerCaseState: String,
    state: String,
): Boolean {
    return state == this.lowercase(english)
}
