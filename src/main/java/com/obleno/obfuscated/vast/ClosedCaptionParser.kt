/*
 * Fills one ClosedCaptionFile from the events of a single caption element. The start tag supplies
 * its type and language attributes, and text events supply the trimmed caption value. The closing
 * ClosedCaptionFile tag stores the element's extracted markup, using the column saved at the
 * start.
 */
package com.obleno.obfuscated.vast

import com.ad.core.adFetcher.model.ClosedCaptionFile
import com.obleno.obfuscated.util.getXmlParser
import com.obleno.obfuscated.xml.TagHandler
import com.obleno.obfuscated.xml.XmlEventType
import com.obleno.obfuscated.xml.XmlTagReader

internal class ClosedCaptionParser : TagHandler {

    var startColumn: Int? = null

    val closedCaptionFile = ClosedCaptionFile()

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
                // Saved so the end-tag branch can pass both columns to TagHandler.extract; it
                // stays null if no start event arrived first.
                startColumn = parser.columnNumber
                closedCaptionFile.type = parser.getAttributeValue(null, "type")
                closedCaptionFile.language = parser.getAttributeValue(null, "language")
            }
            XmlEventType.TEXT_TAG_EVENT -> {
                // Each text event replaces value, so only the last text seen is kept.
                closedCaptionFile.value = parser.text.trim()
            }
            XmlEventType.END_TAG_EVENT -> {
                if ("ClosedCaptionFile" == parser.name) {
                    closedCaptionFile.xmlString =
                        TagHandler.extract(reader.xmlText, startColumn, parser.columnNumber)
                }
            }
            else -> {}
        }
    }

    companion object
}
