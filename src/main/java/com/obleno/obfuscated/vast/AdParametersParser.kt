/*
 * Fills one AdParameters object from an AdParameters element as the XmlTagReader passes it events.
 * The start tag records its column and reads xmlEncoded. Text events set the trimmed value. The
 * closing AdParameters tag stores the element's raw XML, sliced from xmlText between the start and
 * end columns.
 */
package com.obleno.obfuscated.vast

import com.ad.core.adFetcher.model.AdParameters
import com.obleno.obfuscated.util.parseLenientBoolean
import com.obleno.obfuscated.util.getXmlParser
import com.obleno.obfuscated.xml.TagHandler
import com.obleno.obfuscated.xml.XmlEventType
import com.obleno.obfuscated.xml.XmlTagReader

internal class AdParametersParser : TagHandler {
    /**
     * Stays null until a start tag arrives; extract receives it as it is.
     */
    private var startColumn: Int? = null
    val adParameters = AdParameters()
    override fun handleEvent(vastParser: XmlTagReader, vastParserEvent: XmlEventType, route: String) {
        val parser = vastParser.getXmlParser(
            "vastParser", vastParserEvent, "vastParserEvent", route, "route"
        )

        when (vastParserEvent) {
            XmlEventType.START_TAG_EVENT -> {
                startColumn = parser.columnNumber
                // xmlEncoded is assigned only when the attribute is present; otherwise the
                // AdParameters default is kept.
                parser.getAttributeValue(null, "xmlEncoded")
                    ?.let { adParameters.xmlEncoded = it.parseLenientBoolean() }
            }
            XmlEventType.TEXT_TAG_EVENT -> {
                // Each text event overwrites value, so if text arrives in several chunks, only the
                // last chunk before the end tag is kept.
                adParameters.value = parser.text.trim()
            }
            XmlEventType.END_TAG_EVENT -> {
                if (parser.name == "AdParameters") {
                    adParameters.xmlString = TagHandler.extract(
                        vastParser.xmlText,
                        startColumn,
                        parser.columnNumber
                    )
                }
            }
            else -> {

            }
        }
    }
}
