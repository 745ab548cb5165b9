/*
 * Builds a VideoClicks object from reader events. The opening tag records its column. Each
 * ClickThrough, ClickTracking or CustomClick child is read by its own parser under the VideoClicks
 * route. The closing VideoClicks tag stores the element's raw text.
 */
package com.obleno.obfuscated.vast

import com.ad.core.adFetcher.model.VideoClicks
import com.obleno.obfuscated.util.getXmlParser
import com.obleno.obfuscated.xml.TagHandler
import com.obleno.obfuscated.xml.XmlEventType
import com.obleno.obfuscated.xml.XmlTagReader

/**
 * Reads a VideoClicks element: its ClickThrough, ClickTracking and CustomClick children.
 */
internal class VideoClicksParser : TagHandler {

    companion object {}

    var startColumn: Int? = null
    val videoClicks = VideoClicks()

    override fun handleEvent(reader: XmlTagReader, type: XmlEventType, routeHint: String) {
        val parser = reader.getXmlParser("vastParser", type, "vastParserEvent", routeHint, "route")
        when (type) {
            // Paired with the closing tag's column to cut this element out of reader.xmlText.
            XmlEventType.START_TAG_EVENT -> startColumn = parser.columnNumber
            XmlEventType.NEXT_TAG_EVENT -> {
                val childRoute = XmlTagReader.childPath(routeHint, "VideoClicks")
                // Nameless child events are skipped. Children with other names are ignored, and a
                // second ClickThrough overwrites the first.
                when (parser.name ?: return) {
                    "ClickThrough" -> videoClicks.clickThrough =
                        reader.readChildren(ClickThroughParser::class.java, childRoute).clickThrough
                    "ClickTracking" -> {
                        val clickTracking = reader.readChildren(ClickTrackingParser::class.java, childRoute).clickTracking
                        // Both lists start null and are created at their first entry, so absent
                        // children leave them null; entries keep document order.
                        if (videoClicks.clickTrackingList == null) {
                            videoClicks.clickTrackingList = mutableListOf()
                        }
                        videoClicks.clickTrackingList?.add(clickTracking)
                    }
                    "CustomClick" -> {
                        val customClick = reader.readChildren(CustomClickParser::class.java, childRoute).customClick
                        if (videoClicks.customClickList == null) {
                            videoClicks.customClickList = mutableListOf()
                        }
                        videoClicks.customClickList?.add(customClick)
                    }
                }
            }
            XmlEventType.END_TAG_EVENT -> {
                // Only the VideoClicks closing tag stores the text.
                if ("VideoClicks" == parser.name) {
                    videoClicks.xmlString = TagHandler.extract(reader.xmlText, startColumn, parser.columnNumber)
                }
            }
            else -> Unit
        }
    }
}
