/*
 * Parses one StaticResource element into a StaticResource model through successive handleEvent
 * calls. The creativeType is read from the start tag, the trimmed text becomes the value, and the
 * StaticResource end tag copies the markup between the saved start column and the end column into
 * xmlString.
 */
package com.obleno.obfuscated.vast

import com.ad.core.adFetcher.model.StaticResource
import com.obleno.obfuscated.util.getXmlParser
import com.obleno.obfuscated.xml.TagHandler
import com.obleno.obfuscated.xml.XmlEventType
import com.obleno.obfuscated.xml.XmlTagReader

internal class StaticResourceParser : TagHandler {

    val staticResource = StaticResource()
    var startColumn: Int? = null

    // region TagHandler

    override fun handleEvent(reader: XmlTagReader, eventType: XmlEventType, route: String) {
        val parser = reader.getXmlParser("vastParser", eventType, "vastParserEvent", route, "route")
        when (eventType) {
            XmlEventType.START_TAG_EVENT -> {
                startColumn = parser.columnNumber
                // The creativeType is kept as the attribute's raw string, and nothing here checks
                // it against any set of types.
                staticResource.creativeType = parser.getAttributeValue(null, "creativeType")
            }
            XmlEventType.TEXT_TAG_EVENT -> {
                staticResource.value = parser.text.trim()
            }
            XmlEventType.END_TAG_EVENT -> {
                if (parser.name == "StaticResource") {
                    staticResource.xmlString = TagHandler.extract(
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
