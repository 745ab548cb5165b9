/*
 * Fills a ClickTracking model from a ClickTracking, NonLinearClickTracking or
 * CompanionClickTracking element, so one handler serves all three tag names. The start event
 * stores the column and id attribute, and the text event stores the trimmed body. A closing tag
 * with any of the three names saves the raw XML spanning the recorded start column to the end
 * column.
 */
package com.obleno.obfuscated.vast

import com.ad.core.adFetcher.model.ClickTracking
import com.obleno.obfuscated.util.getXmlParser
import com.obleno.obfuscated.xml.TagHandler
import com.obleno.obfuscated.xml.XmlEventType
import com.obleno.obfuscated.xml.XmlTagReader

internal class ClickTrackingParser : TagHandler {

    companion object {}

    /**
     * Recorded on the start event so the end tag can bound the raw XML extract; null until then.
     */
    var startColumn: Int? = null
    val clickTracking = ClickTracking()

    override fun handleEvent(reader: XmlTagReader, type: XmlEventType, routeHint: String) {
        val parser = reader.getXmlParser("vastParser", type, "vastParserEvent", routeHint, "route")
        when (type) {
            XmlEventType.START_TAG_EVENT -> {
                startColumn = parser.columnNumber
                clickTracking.id = parser.getAttributeValue(null, "id")
            }
            XmlEventType.TEXT_TAG_EVENT -> clickTracking.value = parser.text.trim()
            XmlEventType.END_TAG_EVENT -> {
                // An end tag with any other name is ignored, so xmlString stays unset for it.
                if ("ClickTracking" == parser.name ||
                    "NonLinearClickTracking" == parser.name ||
                    "CompanionClickTracking" == parser.name) {
                    val start = startColumn
                    clickTracking.xmlString = TagHandler.extract(reader.xmlText, start, parser.columnNumber)
                }
            }
            else -> Unit
        }
    }
}
