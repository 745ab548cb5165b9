/*
 * Builds a UniversalAdId model from one UniversalAdId element. The start event records the column
 * and the idRegistry attribute, and the text event stores the trimmed identifier. The closing tag
 * of that name saves the raw XML between the start and end columns.
 */
package com.obleno.obfuscated.vast

import com.ad.core.adFetcher.model.UniversalAdId
import com.obleno.obfuscated.util.getXmlParser
import com.obleno.obfuscated.xml.TagHandler
import com.obleno.obfuscated.xml.XmlEventType
import com.obleno.obfuscated.xml.XmlTagReader

internal class UniversalAdIdParser : TagHandler {

    companion object {}

    var startColumn: Int? = null
    val universalAdId = UniversalAdId()

    override fun handleEvent(reader: XmlTagReader, type: XmlEventType, routeHint: String) {
        val parser = reader.getXmlParser("vastParser", type, "vastParserEvent", routeHint, "route")
        when (type) {
            XmlEventType.START_TAG_EVENT -> {
                startColumn = parser.columnNumber
                // A missing idRegistry attribute falls back to "unknown", so the field is never
                // null after a start event.
                universalAdId.idRegistry = parser.getAttributeValue(null, "idRegistry") ?: "unknown"
            }
            // The identifier text is stored trimmed.
            XmlEventType.TEXT_TAG_EVENT -> universalAdId.value = parser.text.trim()
            XmlEventType.END_TAG_EVENT -> {
                // Only this element's closing tag records xmlString.
                if ("UniversalAdId" == parser.name) {
                    val start = startColumn
                    universalAdId.xmlString = TagHandler.extract(reader.xmlText, start, parser.columnNumber)
                }
            }
            else -> Unit
        }
    }
}
