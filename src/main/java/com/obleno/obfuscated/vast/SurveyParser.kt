/*
 * Collects one Survey element into a Survey model. The type attribute and the start column come
 * from the start tag, the trimmed text becomes the value, and on the Survey end tag
 * TagHandler.extract takes the element's raw markup from reader.xmlText.
 */
package com.obleno.obfuscated.vast

import com.ad.core.adFetcher.model.Survey
import com.obleno.obfuscated.util.getXmlParser
import com.obleno.obfuscated.xml.TagHandler
import com.obleno.obfuscated.xml.XmlEventType
import com.obleno.obfuscated.xml.XmlTagReader

internal class SurveyParser : TagHandler {
    val survey = Survey()
    var startColumn: Int? = null

    // region TagHandler

    override fun handleEvent(reader: XmlTagReader, eventType: XmlEventType, route: String) {
        val parser = reader.getXmlParser("vastParser", eventType, "vastParserEvent", route, "route")
        when (eventType) {
            XmlEventType.START_TAG_EVENT -> {
                startColumn = parser.columnNumber
                survey.type = parser.getAttributeValue(null, "type")
            }
            XmlEventType.TEXT_TAG_EVENT -> {
                survey.value = parser.text.trim()
            }
            XmlEventType.END_TAG_EVENT -> {
                // End events for other tag names are ignored, so only the closing Survey tag sets
                // xmlString.
                if (parser.name == "Survey") {
                    survey.xmlString = TagHandler.extract(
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
