/*
 * Collects one Advertiser from successive handleEvent calls. The start event gives the id
 * attribute and the start column, a text event gives the trimmed value, and the closing Advertiser
 * tag cuts the element's markup out of reader.xmlText into xmlString.
 */
package com.obleno.obfuscated.vast

import com.ad.core.adFetcher.model.Advertiser
import com.obleno.obfuscated.util.getXmlParser
import com.obleno.obfuscated.xml.TagHandler
import com.obleno.obfuscated.xml.XmlEventType
import com.obleno.obfuscated.xml.XmlTagReader

internal class AdvertiserParser : TagHandler {

    val advertiser = Advertiser()
    var startColumn: Int? = null

    // region TagHandler

    override fun handleEvent(reader: XmlTagReader, eventType: XmlEventType, route: String) {
        val parser = reader.getXmlParser("vastParser", eventType, "vastParserEvent", route, "route")
        when (eventType) {
            XmlEventType.START_TAG_EVENT -> {
                startColumn = parser.columnNumber
                advertiser.advertiserId = parser.getAttributeValue(null, "id")
            }
            XmlEventType.TEXT_TAG_EVENT -> {
                advertiser.value = parser.text.trim()
            }
            XmlEventType.END_TAG_EVENT -> {
                // The name check stops an end tag with any other name from writing xmlString, so
                // only the Advertiser end tag sets it.
                if (parser.name == "Advertiser") {
                    advertiser.xmlString = TagHandler.extract(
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
