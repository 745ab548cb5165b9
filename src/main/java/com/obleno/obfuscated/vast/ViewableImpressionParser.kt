/*
 * Builds a ViewableImpression from reader events. The opening tag gives the column and the id
 * attribute. Each Viewable, NotViewable or ViewUndetermined child adds its text to the matching
 * list. The closing tag stores the raw element text.
 */
package com.obleno.obfuscated.vast

import com.ad.core.adFetcher.model.ViewableImpression
import com.obleno.obfuscated.util.getXmlParser
import com.obleno.obfuscated.xml.TagHandler
import com.obleno.obfuscated.xml.XmlEventType
import com.obleno.obfuscated.xml.XmlTagReader

/**
 * Reads a ViewableImpression element: the URLs of its Viewable, NotViewable and ViewUndetermined
 * children, each list created at its first URL.
 */
internal class ViewableImpressionParser : TagHandler {

    companion object {}

    var startColumn: Int? = null
    val viewableImpression = ViewableImpression()

    override fun handleEvent(reader: XmlTagReader, type: XmlEventType, routeHint: String) {
        val parser = reader.getXmlParser("vastParser", type, "vastParserEvent", routeHint, "route")
        when (type) {
            XmlEventType.START_TAG_EVENT -> {
                startColumn = parser.columnNumber
                // Null when the attribute is absent.
                viewableImpression.id = parser.getAttributeValue(null, "id")
            }
            XmlEventType.NEXT_TAG_EVENT -> {
                // This parser has no early return like the other parsers, so a null name simply
                // matches no branch.
                when (parser.name) {
                    "Viewable" -> reader.readText()?.let {
                        // Example: two Viewable children give a two-element list in document
                        // order.
                        viewableImpression.viewable = (viewableImpression.viewable ?: mutableListOf()).apply { add(it) }
                    }
                    "NotViewable" -> reader.readText()?.let {
                        viewableImpression.notViewable = (viewableImpression.notViewable ?: mutableListOf()).apply { add(it) }
                    }
                    "ViewUndetermined" -> reader.readText()?.let {
                        viewableImpression.viewUndetermined = (viewableImpression.viewUndetermined ?: mutableListOf()).apply { add(it) }
                    }
                }
            }
            XmlEventType.END_TAG_EVENT -> {
                // Closing tags of the children are ignored here.
                if ("ViewableImpression" == parser.name) {
                    viewableImpression.xmlString = TagHandler.extract(reader.xmlText, startColumn, parser.columnNumber)
                }
            }
            else -> Unit
        }
    }
}
