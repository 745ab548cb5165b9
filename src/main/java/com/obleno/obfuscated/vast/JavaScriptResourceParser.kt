/*
 * Builds a JavaScriptResource model from one JavaScriptResource element. The opening tag supplies
 * the column and the apiFramework and browserOptional attributes, and the text event supplies the
 * trimmed script body. The matching closing tag stores the raw XML between the recorded start
 * column and the end column.
 */
package com.obleno.obfuscated.vast

import com.ad.core.adFetcher.model.JavaScriptResource
import com.obleno.obfuscated.util.getXmlParser
import com.obleno.obfuscated.xml.TagHandler
import com.obleno.obfuscated.xml.XmlEventType
import com.obleno.obfuscated.xml.XmlTagReader

internal class JavaScriptResourceParser : TagHandler {

    companion object {}

    var startColumn: Int? = null
    val javaScriptResource = JavaScriptResource()

    override fun handleEvent(reader: XmlTagReader, type: XmlEventType, routeHint: String) {
        val parser = reader.getXmlParser("vastParser", type, "vastParserEvent", routeHint, "route")
        when (type) {
            XmlEventType.START_TAG_EVENT -> {
                startColumn = parser.columnNumber
                javaScriptResource.apiFramework = parser.getAttributeValue(null, "apiFramework")
                // Only the exact strings true and false change browserOptional. A missing
                // attribute, or a value such as "TRUE" or "1", leaves the model's current value in
                // place.
                when (parser.getAttributeValue(null, "browserOptional")) {
                    "true" -> javaScriptResource.browserOptional = true
                    "false" -> javaScriptResource.browserOptional = false
                }
            }
            // The body is trimmed before it is stored.
            XmlEventType.TEXT_TAG_EVENT -> javaScriptResource.value = parser.text.trim()
            XmlEventType.END_TAG_EVENT -> {
                // Only the JavaScriptResource closing tag triggers the raw XML extract.
                if ("JavaScriptResource" == parser.name) {
                    val start = startColumn
                    javaScriptResource.xmlString = TagHandler.extract(reader.xmlText, start, parser.columnNumber)
                }
            }
            else -> Unit
        }
    }
}
