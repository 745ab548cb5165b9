/*
 * Parses one IconClickTracking element into its model over successive handleEvent calls, saving
 * the id attribute, the trimmed text and, on the IconClickTracking end tag, the raw markup between
 * the start and end columns. IconClicksParser hands this class to reader.readChildren for each
 * IconClickTracking child and collects the resulting model.
 */
package com.obleno.obfuscated.vast

import com.ad.core.adFetcher.model.IconClickTracking
import com.obleno.obfuscated.util.getXmlParser
import com.obleno.obfuscated.xml.TagHandler
import com.obleno.obfuscated.xml.XmlEventType
import com.obleno.obfuscated.xml.XmlTagReader

internal class IconClickTrackingParser : TagHandler {

    val iconClickTracking = IconClickTracking()
    var startColumn: Int? = null

    // region TagHandler

    override fun handleEvent(reader: XmlTagReader, eventType: XmlEventType, route: String) {
        val parser = reader.getXmlParser("vastParser", eventType, "vastParserEvent", route, "route")
        when (eventType) {
            XmlEventType.START_TAG_EVENT -> {
                startColumn = parser.columnNumber
                // A missing id is stored as an empty string rather than null, unlike the other
                // attributes these parsers read.
                iconClickTracking.id = parser.getAttributeValue(null, "id") ?: ""
            }
            XmlEventType.TEXT_TAG_EVENT -> {
                iconClickTracking.value = parser.text.trim()
            }
            XmlEventType.END_TAG_EVENT -> {
                if (parser.name == "IconClickTracking") {
                    iconClickTracking.xmlString = TagHandler.extract(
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
