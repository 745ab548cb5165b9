/*
 * Fills one BlockedAdCategories model as handleEvent is called for each XML event of that element,
 * keeping the authority attribute, the trimmed text and the raw markup. The column recorded on the
 * start event pairs with the end tag's column to mark the span that TagHandler.extract copies.
 */
package com.obleno.obfuscated.vast

import com.ad.core.adFetcher.model.BlockedAdCategories
import com.obleno.obfuscated.util.getXmlParser
import com.obleno.obfuscated.xml.TagHandler
import com.obleno.obfuscated.xml.XmlEventType
import com.obleno.obfuscated.xml.XmlTagReader

internal class BlockedAdCategoriesParser : TagHandler {

    val blockedAdCategories = BlockedAdCategories()
    var startColumn: Int? = null

    // region TagHandler

    override fun handleEvent(reader: XmlTagReader, eventType: XmlEventType, route: String) {
        val parser = reader.getXmlParser("vastParser", eventType, "vastParserEvent", route, "route")
        when (eventType) {
            XmlEventType.START_TAG_EVENT -> {
                startColumn = parser.columnNumber
                blockedAdCategories.authority = parser.getAttributeValue(null, "authority")
            }
            XmlEventType.TEXT_TAG_EVENT -> {
                // Each text event replaces the value, so if several text events arrive only the
                // trimmed text of the last one is kept.
                blockedAdCategories.value = parser.text.trim()
            }
            XmlEventType.END_TAG_EVENT -> {
                if (parser.name == "BlockedAdCategories") {
                    blockedAdCategories.xmlString = TagHandler.extract(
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
