/*
 * Builds an IconClicks model from an element that holds child elements rather than text. On each
 * next-tag event it dispatches on the child's name: IconClickTracking children are parsed by a
 * nested IconClickTrackingParser through reader.readChildren and appended to a list, and
 * IconClickThrough is read as plain text. The IconClicks end tag then stores the whole element's
 * markup.
 */
package com.obleno.obfuscated.vast

import com.ad.core.adFetcher.model.IconClicks
import com.obleno.obfuscated.util.getXmlParser
import com.obleno.obfuscated.xml.TagHandler
import com.obleno.obfuscated.xml.XmlEventType
import com.obleno.obfuscated.xml.XmlTagReader

internal class IconClicksParser : TagHandler {

    val iconClicks = IconClicks()
    var startColumn: Int? = null

    // region TagHandler

    override fun handleEvent(reader: XmlTagReader, eventType: XmlEventType, route: String) {
        val parser = reader.getXmlParser("vastParser", eventType, "vastParserEvent", route, "route")
        when (eventType) {
            XmlEventType.START_TAG_EVENT -> {
                startColumn = parser.columnNumber
            }
            XmlEventType.NEXT_TAG_EVENT -> {
                // The route given to the nested handler is derived from this one plus IconClicks
                // through XmlTagReader.childPath.
                val childRoute = XmlTagReader.childPath(route, "IconClicks")
                when (parser.name) {
                    "IconClickTracking" -> {
                        reader.readChildren(IconClickTrackingParser::class.java, childRoute).iconClickTracking?.let {
                            // The list is created on the first tracking child, so it stays null,
                            // not empty, when there is none. Two children give two entries in
                            // document order.
                            if (iconClicks.iconClickTrackingList == null) {
                                iconClicks.iconClickTrackingList = mutableListOf()
                            }
                            iconClicks.iconClickTrackingList?.add(it)
                        }
                    }
                    "IconClickThrough" -> {
                        // A null text result becomes an empty string, and a second
                        // IconClickThrough overwrites the first.
                        iconClicks.iconClickThrough = reader.readText() ?: ""
                    }
                    else -> {
                        // no-op
                    }
                }
            }
            XmlEventType.END_TAG_EVENT -> {
                if (parser.name == "IconClicks") {
                    iconClicks.xmlString = TagHandler.extract(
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
