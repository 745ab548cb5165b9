/*
 * Fills an InteractiveCreativeFile model from one InteractiveCreativeFile element. The start event
 * records the column and reads the type, apiFramework and variableDuration attributes. The text
 * event stores the trimmed body. The closing tag of that name saves the raw XML between the start
 * column and the end column.
 */
package com.obleno.obfuscated.vast

import com.ad.core.adFetcher.model.InteractiveCreativeFile
import com.obleno.obfuscated.util.parseLenientBoolean
import com.obleno.obfuscated.util.getXmlParser
import com.obleno.obfuscated.xml.TagHandler
import com.obleno.obfuscated.xml.XmlEventType
import com.obleno.obfuscated.xml.XmlTagReader

internal class InteractiveCreativeFileParser : TagHandler {

    companion object {}

    var startColumn: Int? = null
    val creativeFile = InteractiveCreativeFile()

    override fun handleEvent(reader: XmlTagReader, type: XmlEventType, routeHint: String) {
        val parser = reader.getXmlParser("vastParser", type, "vastParserEvent", routeHint, "route")
        when (type) {
            XmlEventType.START_TAG_EVENT -> {
                startColumn = parser.columnNumber
                creativeFile.type = parser.getAttributeValue(null, "type")
                creativeFile.apiFramework = parser.getAttributeValue(null, "apiFramework")
                // The let block runs only when the attribute is present, so a missing
                // variableDuration leaves the model's existing value untouched.
                parser.getAttributeValue(null, "variableDuration")?.let {
                    // The value is parsed with parseLenientBoolean rather than by an exact match
                    // on the strings true and false.
                    creativeFile.variableDuration = it.parseLenientBoolean()
                }
            }
            // Only the trimmed text is kept.
            XmlEventType.TEXT_TAG_EVENT -> creativeFile.value = parser.text.trim()
            XmlEventType.END_TAG_EVENT -> {
                // Any other closing tag leaves xmlString unset.
                if ("InteractiveCreativeFile" == parser.name) {
                    val start = startColumn
                    creativeFile.xmlString = TagHandler.extract(reader.xmlText, start, parser.columnNumber)
                }
            }
            else -> Unit
        }
    }
}
