/*
 * Builds one ExecutableResource from the XML events of that element. The apiFramework and type
 * attributes come from the start tag, the trimmed text becomes the value, and the
 * ExecutableResource end tag copies the element's markup into xmlString. The start column is the
 * only state kept between calls, so the start, text and end events of one element need to reach
 * the same instance.
 */
package com.obleno.obfuscated.vast

import com.ad.core.adFetcher.model.ExecutableResource
import com.obleno.obfuscated.util.getXmlParser
import com.obleno.obfuscated.xml.TagHandler
import com.obleno.obfuscated.xml.XmlEventType
import com.obleno.obfuscated.xml.XmlTagReader

internal class ExecutableResourceParser : TagHandler {

    val executableResource = ExecutableResource()
    var startColumn: Int? = null

    // region TagHandler

    override fun handleEvent(reader: XmlTagReader, eventType: XmlEventType, route: String) {
        val parser = reader.getXmlParser("vastParser", eventType, "vastParserEvent", route, "route")
        when (eventType) {
            XmlEventType.START_TAG_EVENT -> {
                startColumn = parser.columnNumber
                executableResource.apiFramework = parser.getAttributeValue(null, "apiFramework")
                executableResource.type = parser.getAttributeValue(null, "type")
            }
            XmlEventType.TEXT_TAG_EVENT -> {
                // The trimmed text is stored as is, with no check that it is non-empty.
                executableResource.value = parser.text.trim()
            }
            XmlEventType.END_TAG_EVENT -> {
                if (parser.name == "ExecutableResource") {
                    executableResource.xmlString = TagHandler.extract(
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
