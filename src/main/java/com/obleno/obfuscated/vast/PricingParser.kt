/*
 * Fills one Pricing model from its XML events: the model and currency attributes come from the
 * start tag, a numeric value comes from the text, and the element's raw markup is stored once the
 * Pricing end tag arrives.
 */
package com.obleno.obfuscated.vast

import com.ad.core.adFetcher.model.Pricing
import com.obleno.obfuscated.util.getXmlParser
import com.obleno.obfuscated.xml.TagHandler
import com.obleno.obfuscated.xml.XmlEventType
import com.obleno.obfuscated.xml.XmlTagReader

internal class PricingParser : TagHandler {

    val pricing = Pricing()
    var startColumn: Int? = null

    // region TagHandler

    override fun handleEvent(reader: XmlTagReader, eventType: XmlEventType, route: String) {
        val parser = reader.getXmlParser("vastParser", eventType, "vastParserEvent", route, "route")
        when (eventType) {
            XmlEventType.START_TAG_EVENT -> {
                startColumn = parser.columnNumber
                pricing.model = parser.getAttributeValue(null, "model")
                pricing.currency = parser.getAttributeValue(null, "currency")
            }
            XmlEventType.TEXT_TAG_EVENT -> {
                // toBigDecimalOrNull leaves the value null for text that is not a number, so a bad
                // price does not throw. For example, " 1.25 " becomes 1.25 after trimming, while
                // "abc" becomes null.
                pricing.value = parser.text.trim().toBigDecimalOrNull()
            }
            XmlEventType.END_TAG_EVENT -> {
                if (parser.name == "Pricing") {
                    pricing.xmlString = TagHandler.extract(reader.xmlText, startColumn, parser.columnNumber)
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
