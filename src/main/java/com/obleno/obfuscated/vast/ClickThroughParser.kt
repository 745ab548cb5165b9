/*
 * Builds a ClickThrough model from one ClickThrough element as the reader feeds it start, text and
 * end events. The start event records the opening column and the id attribute, and the text event
 * stores the trimmed body. The closing tag then saves the element's raw XML, cut from
 * reader.xmlText between the two recorded columns.
 */
package com.obleno.obfuscated.vast

import com.ad.core.adFetcher.model.ClickThrough
import com.obleno.obfuscated.util.getXmlParser
import com.obleno.obfuscated.xml.TagHandler
import com.obleno.obfuscated.xml.XmlEventType
import com.obleno.obfuscated.xml.XmlTagReader

internal class ClickThroughParser : TagHandler {

    companion object {}

    /**
     * Set only by the start event and read at the matching end tag; it stays null if no start
     * event arrived first.
     */
    var startColumn: Int? = null
    val clickThrough = ClickThrough()

    override fun handleEvent(reader: XmlTagReader, type: XmlEventType, routeHint: String) {
        val parser = reader.getXmlParser("vastParser", type, "vastParserEvent", routeHint, "route")
        when (type) {
            XmlEventType.START_TAG_EVENT -> {
                startColumn = parser.columnNumber
                clickThrough.id = parser.getAttributeValue(null, "id")
            }
            // Trimming drops the whitespace around the body, so a body that is only whitespace
            // becomes an empty string.
            XmlEventType.TEXT_TAG_EVENT -> clickThrough.value = parser.text.trim()
            XmlEventType.END_TAG_EVENT -> {
                // The name check lets only the closing ClickThrough tag set xmlString.
                if ("ClickThrough" == parser.name) {
                    val start = startColumn
                    clickThrough.xmlString = TagHandler.extract(reader.xmlText, start, parser.columnNumber)
                }
            }
            else -> Unit
        }
    }
}
