/*
 * Builds one Ad from an Ad element. Attributes come from the start tag. An InLine or Wrapper child
 * is handed to a nested InLineParser or WrapperParser through readChildren, with the route
 * extended by Ad. That result is kept only if the nested parser reports valid. On the closing Ad
 * tag, isValid is cleared when neither child was kept, and the element's raw XML slice is stored.
 */
package com.obleno.obfuscated.vast

import com.ad.core.adFetcher.model.Ad
import com.obleno.obfuscated.util.parseLenientBoolean
import com.obleno.obfuscated.util.getXmlParser
import com.obleno.obfuscated.xml.TagHandler
import com.obleno.obfuscated.xml.XmlEventType
import com.obleno.obfuscated.xml.XmlTagReader

internal class AdParser : TagHandler {

    private var startColumn: Int? = null
    private var wrapperParser: WrapperParser? = null
    private var inLineParser: InLineParser? = null
    val ad = Ad()
    /**
     * Starts true; only the closing Ad tag can clear it, when both inLine and wrapper are still
     * null.
     */
    var isValid = true

    override fun handleEvent(vastParser: XmlTagReader, vastParserEvent: XmlEventType, route: String) {
        val parser = vastParser.getXmlParser(
            "vastParser", vastParserEvent, "vastParserEvent", route, "route"
        )

        when (vastParserEvent) {
            XmlEventType.START_TAG_EVENT -> {
                startColumn = parser.columnNumber
                ad.id = parser.getAttributeValue(null, "id")
                ad.adType = parser.getAttributeValue(null, "adType")
                // Uses toInt, so a non-numeric sequence such as "first" throws
                // NumberFormatException out of handleEvent instead of becoming null.
                ad.sequence = parser.getAttributeValue(null, "sequence")?.toInt()
                ad.conditionalAd = parser.getAttributeValue(null, "conditionalAd")
                    ?.let { it.parseLenientBoolean() }
            }
            XmlEventType.NEXT_TAG_EVENT -> {
                val eventName = parser.name
                val connectionRoute = XmlTagReader.childPath(route, "Ad")
                when (eventName) {
                    "InLine" -> {
                        inLineParser = vastParser.readChildren(InLineParser::class.java, connectionRoute).also {
                            // A null parser or an invalid InLine leaves inLine null, and that null
                            // counts toward clearing isValid at the closing tag.
                            ad.inLine = if (it?.valid == true) {
                                it.inLine
                            } else {
                                null
                            }
                        }
                    }
                    "Wrapper" -> {
                        wrapperParser = vastParser.readChildren(WrapperParser::class.java, connectionRoute).also {
                            // The same rule applies as for InLine: only a Wrapper that its parser
                            // marks valid is attached.
                            ad.wrapper = if (it?.valid == true) {
                                it.wrapper
                            } else {
                                null
                            }
                        }
                    }
                    else -> {
                    }
                }
            }
            XmlEventType.END_TAG_EVENT -> {
                if (parser.name == "Ad") {
                    // One surviving child is enough. For example, an invalid InLine alongside a
                    // valid Wrapper keeps isValid true, because wrapper is non-null.
                    if (ad.inLine == null && ad.wrapper == null) {
                        isValid = false
                    }
                    ad.xmlString = TagHandler.extract(
                        vastParser.xmlText,
                        startColumn,
                        parser.columnNumber
                    )
                }
            }
            else -> {}
        }
    }
}
