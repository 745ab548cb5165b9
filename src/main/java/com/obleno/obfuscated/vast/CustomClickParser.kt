/*
 * Parses one CustomClick element. The start tag records its column and id attribute, text events
 * set the trimmed value, and the closing CustomClick tag stores the raw XML between the two
 * columns via TagHandler.extract.
 */
package com.obleno.obfuscated.vast

import com.ad.core.adFetcher.model.CustomClick
import com.obleno.obfuscated.util.getXmlParser
import com.obleno.obfuscated.xml.TagHandler
import com.obleno.obfuscated.xml.XmlEventType
import com.obleno.obfuscated.xml.XmlTagReader

internal class CustomClickParser : TagHandler {
    /**
     * Null until the start tag arrives, and passed to extract as it is.
     */
    private var startColumn: Int? = null
    val customClick = CustomClick()
    override fun handleEvent(vastParser: XmlTagReader, vastParserEvent: XmlEventType, route: String) {
        val parser = vastParser.getXmlParser(
            "vastParser", vastParserEvent, "vastParserEvent", route, "route"
        )
        when (vastParserEvent) {
            XmlEventType.START_TAG_EVENT -> {
                startColumn = parser.columnNumber
                customClick.id = parser.getAttributeValue(null, "id")
            }
            XmlEventType.TEXT_TAG_EVENT -> {
                // Each text event replaces the previous value rather than appending to it.
                customClick.value = parser.text.trim()
            }
            XmlEventType.END_TAG_EVENT -> {
                // Only an end tag named CustomClick triggers extraction; any other end tag is
                // ignored.
                if (parser.name == "CustomClick") {
                    customClick.xmlString = TagHandler.extract(
                        vastParser.xmlText,
                        startColumn,
                        parser.columnNumber
                    )
                }
            }
            else -> {

            }
        }
    }
}
