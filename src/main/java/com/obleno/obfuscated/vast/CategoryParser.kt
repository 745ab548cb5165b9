/*
 * Turns the XML events of one Category element into a Category model: the authority comes from the
 * start tag, the trimmed text becomes the value, and the element's raw markup is taken from
 * reader.xmlText when the Category end tag closes.
 */
package com.obleno.obfuscated.vast

import com.ad.core.adFetcher.model.Category
import com.obleno.obfuscated.util.getXmlParser
import com.obleno.obfuscated.xml.TagHandler
import com.obleno.obfuscated.xml.XmlEventType
import com.obleno.obfuscated.xml.XmlTagReader

internal class CategoryParser : TagHandler {

    /**
     * Declared var, so a caller may swap in another Category, and each later event writes into
     * whichever instance is held at that moment.
     */
    var category = Category()
    var startColumn: Int? = null

    // region TagHandler

    override fun handleEvent(reader: XmlTagReader, eventType: XmlEventType, route: String) {
        val parser = reader.getXmlParser("vastParser", eventType, "vastParserEvent", route, "route")
        when (eventType) {
            XmlEventType.START_TAG_EVENT -> {
                startColumn = parser.columnNumber
                category.authority = parser.getAttributeValue(null, "authority")
            }
            XmlEventType.TEXT_TAG_EVENT -> {
                category.value = parser.text.trim()
            }
            XmlEventType.END_TAG_EVENT -> {
                if (parser.name == "Category") {
                    category.xmlString = TagHandler.extract(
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
