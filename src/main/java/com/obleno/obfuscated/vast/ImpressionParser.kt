/*
 * Reads one Impression element into an Impression model and also judges it. The start tag gives
 * the id attribute and the start column, text gives the trimmed value, and on the Impression end
 * tag the element is marked invalid when its route contains InLine and the value is empty. The raw
 * markup is saved either way.
 */
package com.obleno.obfuscated.vast

import com.ad.core.adFetcher.model.Impression
import com.obleno.obfuscated.util.getXmlParser
import com.obleno.obfuscated.xml.TagHandler
import com.obleno.obfuscated.xml.XmlEventType
import com.obleno.obfuscated.xml.XmlTagReader

internal class ImpressionParser : TagHandler {

    val impression = Impression()
    var startColumn: Int? = null
    /**
     * Starts true and is only ever set to false, and only on the Impression end tag, so it means
     * something once that tag has been handled.
     */
    var valid: Boolean = true

    // region TagHandler

    override fun handleEvent(reader: XmlTagReader, eventType: XmlEventType, route: String) {
        val parser = reader.getXmlParser("vastParser", eventType, "vastParserEvent", route, "route")
        when (eventType) {
            XmlEventType.START_TAG_EVENT -> {
                startColumn = parser.columnNumber
                impression.impressionId = parser.getAttributeValue(null, "id")
            }
            XmlEventType.TEXT_TAG_EVENT -> {
                impression.value = parser.text.trim()
            }
            XmlEventType.END_TAG_EVENT -> {
                if (parser.name == "Impression") {
                    // An inline ad's impression must carry a URL
                    if (route.contains("InLine") && impression.value.isEmpty()) {
                        valid = false
                    }

                    impression.xmlString = TagHandler.extract(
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
