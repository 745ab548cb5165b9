/*
 * Builds a Linear creative from a Linear element by dispatching each child tag either to a nested
 * parser or to a text read. Duration, AdParameters and MediaFiles are read only when the route
 * contains InLine; on other routes only clicks, icons and tracking are filled. Two depth counters
 * rise on Icons and TrackingEvents start tags and fall on their end tags, which limits Icon and
 * Tracking reads to the outermost container. At the closing Linear tag, an inline creative without
 * media files is marked invalid and the element's markup is extracted.
 */
package com.obleno.obfuscated.vast

import com.ad.core.adFetcher.model.Linear
import com.obleno.obfuscated.util.parseDuration
import com.obleno.obfuscated.util.getXmlParser
import com.obleno.obfuscated.xml.TagHandler
import com.obleno.obfuscated.xml.XmlEventType
import com.obleno.obfuscated.xml.XmlTagReader

internal class LinearParser : TagHandler {

    val linear = Linear()
    /**
     * Only cleared at the closing Linear tag, so callers should read it after the element has
     * ended.
     */
    var valid: Boolean = true

    var startColumn: Int? = null
    /**
     * Counts the Icons elements currently open: it is 1 inside the outermost one and 2 inside a
     * nested one.
     */
    var iconDepth: Int = 0
    /**
     * Uses the same scheme as iconDepth, applied to TrackingEvents and their Tracking children.
     */
    var trackingEventDepth: Int = 0

    override fun handleEvent(reader: XmlTagReader, eventType: XmlEventType, route: String) {
        val parser =
            reader.getXmlParser(
                "vastParser",
                eventType,
                "vastParserEvent",
                route,
                "route"
            )

        when (eventType) {
            XmlEventType.START_TAG_EVENT -> {
                // Start events are checked by name, so only the Linear tag sets startColumn and
                // skipoffset.
                if ("Linear" == parser.name) {
                    startColumn = parser.columnNumber
                    linear.skipoffset = parser.getAttributeValue(null, "skipoffset")
                }
            }
            XmlEventType.NEXT_TAG_EVENT -> {
                val linearRoute = XmlTagReader.childPath(route, "Linear")
                val isInline = route.contains("InLine")
                when (parser.name ?: return) {
                    "VideoClicks" -> {
                        val linearParser =
                            reader.readChildren(VideoClicksParser::class.java, linearRoute)
                        linear.videoClicks = linearParser.videoClicks
                    }
                    "Duration" -> {
                        if (isInline) {
                            val duration = reader.readText()
                            // When readText returns null, duration falls back to 0.0 instead of
                            // staying unset.
                            linear.duration =
                                duration?.let { it.parseDuration() } ?: 0.0
                        }
                    }
                    "AdParameters" -> {
                        if (isInline) {
                            val parametersParser =
                                reader.readChildren(AdParametersParser::class.java, linearRoute)
                            linear.adParameters = parametersParser.adParameters
                        }
                    }
                    "MediaFiles" -> {
                        if (isInline) {
                            val mediaFilesParser =
                                reader.readChildren(MediaFilesParser::class.java, linearRoute)
                            // If the MediaFiles parser reports no media files, mediaFiles stays
                            // null, and the inline check at the closing Linear tag then marks the
                            // creative invalid.
                            linear.mediaFiles =
                                if (mediaFilesParser.hasMediaFiles) mediaFilesParser.mediaFiles else null
                        }
                    }
                    "Icon" -> {
                        // Only icons directly inside the outermost Icons element are read
                        if (iconDepth == 1) {
                            val iconsRoute = XmlTagReader.childPath(linearRoute, "Icons")
                            val iconParser = reader.readChildren(IconParser::class.java, iconsRoute)
                            // At depth 1 an Icons start tag has already created linear.icons, so
                            // the add has a list to go into.
                            iconParser.vastIcon?.let { linear.icons?.add(it) }
                        }
                    }
                    "Icons" -> {
                        iconDepth++
                        if (linear.icons == null) {
                            linear.icons = ArrayList()
                        }
                    }
                    "TrackingEvents" -> {
                        trackingEventDepth++
                        if (linear.trackingEvents == null) {
                            linear.trackingEvents = ArrayList()
                        }
                    }
                    "Tracking" -> {
                        if (trackingEventDepth == 1) {
                            val trackingRoute =
                                XmlTagReader.childPath(linearRoute, "TrackingEvents")
                            val trackingParser =
                                reader.readChildren(CompanionTrackingParser::class.java, trackingRoute)
                            // Tracking entries are parsed with CompanionTrackingParser and added
                            // only when it produced a tracking object.
                            trackingParser.tracking?.let { linear.trackingEvents?.add(it) }
                        }
                    }
                }
            }
            XmlEventType.END_TAG_EVENT -> {
                // Unnamed end events return early and leave both depth counters unchanged.
                when (parser.name ?: return) {
                    "TrackingEvents" -> {
                        trackingEventDepth--
                    }
                    "Icons" -> {
                        iconDepth--
                    }
                    "Linear" -> {
                        // An inline linear creative needs media files
                        if (route.contains("InLine") && linear.mediaFiles == null) {
                            valid = false
                        }
                        linear.xmlString =
                            TagHandler.extract(reader.xmlText, startColumn, parser.columnNumber)
                    }
                }
            }
            else -> {}
        }
    }

    companion object
}
