/*
 * Reads one Tracking element into a Tracking model across successive handleEvent calls. Its start
 * tag supplies the event and offset attributes and the start column, text supplies the trimmed
 * value, and the Tracking end tag fills xmlString with the markup between the stored column and
 * the current one.
 */
package com.obleno.obfuscated.vast

import com.ad.core.adFetcher.model.Tracking
import com.obleno.obfuscated.util.getXmlParser
import com.obleno.obfuscated.xml.TagHandler
import com.obleno.obfuscated.xml.XmlEventType
import com.obleno.obfuscated.xml.XmlTagReader

internal class CompanionTrackingParser : TagHandler {

    val tracking = Tracking()
    var startColumn: Int? = null

    // region TagHandler

    override fun handleEvent(reader: XmlTagReader, eventType: XmlEventType, route: String) {
        val parser = reader.getXmlParser("vastParser", eventType, "vastParserEvent", route, "route")
        when (eventType) {
            XmlEventType.START_TAG_EVENT -> {
                startColumn = parser.columnNumber
                // Event and offset are stored as the raw attribute strings, and nothing here
                // parses the offset into a number.
                tracking.event = parser.getAttributeValue(null, "event")
                tracking.offset = parser.getAttributeValue(null, "offset")
            }
            XmlEventType.TEXT_TAG_EVENT -> {
                tracking.value = parser.text.trim()
            }
            XmlEventType.END_TAG_EVENT -> {
                if (parser.name == "Tracking") {
                    tracking.xmlString = TagHandler.extract(
                        reader.xmlText,
                        startColumn,
                        parser.columnNumber
                    )
                }
            }
            else -> {
                // no-op
            }
        }
    }

    // endregion TagHandler

    companion object {
    }

}
