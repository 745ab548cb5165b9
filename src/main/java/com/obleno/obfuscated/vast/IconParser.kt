/*
 * Turns one Icon element into a VastIcon. Start-tag attributes are copied or converted. Child
 * elements are routed by name, either to reader.readText or to nested parsers run with
 * reader.readChildren. The closing Icon tag stores the extracted markup. Each list on vastIcon is
 * created only when its first child of that kind appears, so kinds that never appear stay null. No
 * validity flag is kept, so every icon is returned as built.
 */
package com.obleno.obfuscated.vast

import com.ad.core.adFetcher.model.VastIcon
import com.obleno.obfuscated.util.parseDuration
import com.obleno.obfuscated.util.getXmlParser
import com.obleno.obfuscated.xml.TagHandler
import com.obleno.obfuscated.xml.XmlEventType
import com.obleno.obfuscated.xml.XmlTagReader

internal class IconParser : TagHandler {

    val vastIcon = VastIcon()

    var startColumn: Int? = null

    override fun handleEvent(reader: XmlTagReader, eventType: XmlEventType, route: String) {
        val parser =
            reader.getXmlParser(
                "vastParser",
                eventType,
                "vastParserEvent",
                route,
                "route"
            )

        when (eventType) {
            XmlEventType.START_TAG_EVENT -> {
                startColumn = parser.columnNumber
                vastIcon.program = parser.getAttributeValue(null, "program")
                // Width and height become null, not zero, when absent or not an integer; for
                // example, width="50px" gives null.
                vastIcon.width = parser.getAttributeValue(null, "width")?.toIntOrNull()
                vastIcon.height = parser.getAttributeValue(null, "height")?.toIntOrNull()
                vastIcon.xPosition = parser.getAttributeValue(null, "xPosition")
                vastIcon.yPosition = parser.getAttributeValue(null, "yPosition")
                // Duration is converted with parseDuration only when the attribute exists, while
                // offset stays the raw string.
                vastIcon.duration = parser.getAttributeValue(null, "duration")?.let {
                    it.parseDuration()
                }
                vastIcon.offset = parser.getAttributeValue(null, "offset")
                vastIcon.apiFramework = parser.getAttributeValue(null, "apiFramework")
                // A pxratio that is not a decimal number, such as "2x", leaves pxratio null.
                vastIcon.pxratio = parser.getAttributeValue(null, "pxratio")?.toBigDecimalOrNull()
            }
            XmlEventType.NEXT_TAG_EVENT -> {
                val iconRoute = XmlTagReader.childPath(route, "Icon")
                // A child event without a name ends handling of that event early, and unrecognised
                // names are ignored.
                when (parser.name ?: return) {
                    "IconViewTracking" -> {
                        if (vastIcon.iconViewTrackingList == null) {
                            vastIcon.iconViewTrackingList = ArrayList()
                        }
                        // The list is created before readText runs, so an IconViewTracking with no
                        // text still leaves an empty, non-null list. The same holds for
                        // IFrameResource and HTMLResource.
                        reader.readText()?.let { vastIcon.iconViewTrackingList?.add(it) }
                    }
                    "IFrameResource" -> {
                        if (vastIcon.iFrameResources == null) {
                            vastIcon.iFrameResources = ArrayList()
                        }
                        reader.readText()?.let { vastIcon.iFrameResources?.add(it) }
                    }
                    "StaticResource" -> {
                        val staticResourceParser =
                            reader.readChildren(StaticResourceParser::class.java, iconRoute)
                        // Unlike the text-based lists, staticResources is created only when the
                        // nested parser produced a resource.
                        staticResourceParser.staticResource?.let {
                            if (vastIcon.staticResources == null) {
                                vastIcon.staticResources = ArrayList()
                            }
                            vastIcon.staticResources?.add(it)
                        }
                    }
                    "IconClicks" -> {
                        val iconClicksParser =
                            reader.readChildren(IconClicksParser::class.java, iconRoute)
                        // A later IconClicks element replaces an earlier one rather than merging
                        // with it.
                        vastIcon.iconClicks = iconClicksParser.iconClicks
                    }
                    "HTMLResource" -> {
                        if (vastIcon.htmlResources == null) {
                            vastIcon.htmlResources = ArrayList()
                        }
                        reader.readText()?.let { vastIcon.htmlResources?.add(it) }
                    }
                }
            }
            XmlEventType.END_TAG_EVENT -> {
                if (parser.name == "Icon") {
                    vastIcon.xmlString =
                        TagHandler.extract(reader.xmlText, startColumn, parser.columnNumber)
                }
            }
            else -> {}
        }
    }

    companion object
}
