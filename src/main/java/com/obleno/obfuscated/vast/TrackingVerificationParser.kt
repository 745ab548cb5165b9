/*
 * Fills a TrackingVerification model from a Tracking element. The start event stores the column
 * and the event attribute, and the text event stores the trimmed body. The closing Tracking tag
 * saves the raw XML between the start and end columns.
 */
package com.obleno.obfuscated.vast

import com.ad.core.adFetcher.model.TrackingVerification
import com.obleno.obfuscated.util.getXmlParser
import com.obleno.obfuscated.xml.TagHandler
import com.obleno.obfuscated.xml.XmlEventType
import com.obleno.obfuscated.xml.XmlTagReader

internal class TrackingVerificationParser : TagHandler {

    companion object {}

    /**
     * Written on the start event and read at the end tag to bound the extract.
     */
    var startColumn: Int? = null
    val trackingVerification = TrackingVerification()

    override fun handleEvent(reader: XmlTagReader, type: XmlEventType, routeHint: String) {
        val parser = reader.getXmlParser("vastParser", type, "vastParserEvent", routeHint, "route")
        when (type) {
            XmlEventType.START_TAG_EVENT -> {
                startColumn = parser.columnNumber
                // The event attribute is stored as read, so it may be null when it is absent.
                trackingVerification.event = parser.getAttributeValue(null, "event")
            }
            XmlEventType.TEXT_TAG_EVENT -> trackingVerification.value = parser.text.trim()
            XmlEventType.END_TAG_EVENT -> {
                // The end tag name checked is Tracking, the element this handler is given.
                if ("Tracking" == parser.name) {
                    val start = startColumn
                    trackingVerification.xmlString = TagHandler.extract(reader.xmlText, start, parser.columnNumber)
                }
            }
            else -> Unit
        }
    }
}
