/*
 * Builds one NonLinear from a NonLinear element. The start tag supplies sizes and flags, with
 * numbers parsed through toIntOrNull so that bad values become null. Each child reported by
 * NEXT_TAG_EVENT is either read as text or delegated to a nested parser through readChildren,
 * using the route extended by NonLinear. Repeatable children are appended to lists that are
 * created on first use. At the closing NonLinear tag, an element under InLine is checked for a
 * usable resource and a size, and the element's raw XML slice is stored.
 */
package com.obleno.obfuscated.vast

import com.ad.core.adFetcher.model.NonLinear
import com.obleno.obfuscated.util.parseLenientBoolean
import com.obleno.obfuscated.util.parseDuration
import com.obleno.obfuscated.util.getXmlParser
import com.obleno.obfuscated.xml.TagHandler
import com.obleno.obfuscated.xml.XmlEventType
import com.obleno.obfuscated.xml.XmlTagReader

internal class NonLinearParser : TagHandler {
    private var startColumn: Int? = null
    val nonLinear = NonLinear()
    // Cleared when an InLine NonLinear has no usable resource or lacks its size
    var valid = true
    override fun handleEvent(vastParser: XmlTagReader, vastParserEvent: XmlEventType, route: String) {
        val parser = vastParser.getXmlParser(
            "vastParser", vastParserEvent, "vastParserEvent", route, "route"
        )

        when (vastParserEvent) {
            XmlEventType.START_TAG_EVENT -> {
                startColumn = parser.columnNumber
                nonLinear.id = parser.getAttributeValue(null, "id")
                // toIntOrNull turns a missing or non-numeric width, such as "100px", into null.
                // Under InLine, that null later clears valid.
                nonLinear.width =
                    parser.getAttributeValue(null, "width")?.toIntOrNull()
                nonLinear.height =
                    parser.getAttributeValue(null, "height")?.toIntOrNull()
                nonLinear.expandedHeight =
                    parser.getAttributeValue(null, "expandedHeight")?.toIntOrNull()
                nonLinear.expandedWidth =
                    parser.getAttributeValue(null, "expandedWidth")?.toIntOrNull()
                // A missing scalable attribute assigns null rather than false; maintainAspectRatio
                // below works the same way.
                nonLinear.scalable = parser
                    .getAttributeValue(null, "scalable")
                    ?.let { it.parseLenientBoolean() }
                nonLinear.maintainAspectRatio = parser
                    .getAttributeValue(null, "maintainAspectRatio")
                    ?.let { it.parseLenientBoolean() }
                nonLinear.apiFramework = parser.getAttributeValue(null, "apiFramework")
                // parseDuration runs only when the attribute is present; an absent attribute
                // assigns null.
                nonLinear.minSuggestedDuration = parser
                    .getAttributeValue(null, "minSuggestedDuration")
                    ?.let { it.parseDuration() }
            }
            XmlEventType.NEXT_TAG_EVENT -> {
                val connectionRoute = XmlTagReader.childPath(route, "NonLinear")
                // An event without a tag name returns early, so no child is read.
                val nodeName = parser.name ?: return
                when (nodeName) {
                    "NonLinearClickThrough" -> {
                        // readText can yield null, and that null is stored directly as the
                        // click-through.
                        nonLinear.nonLinearClickThrough = vastParser.readText()
                    }
                    "AdParameters" -> {
                        // Each AdParameters child replaces the previous one, so if there are two,
                        // only the last is kept.
                        nonLinear.adParameters = vastParser.readChildren(
                            AdParametersParser::class.java,
                            connectionRoute
                        ).adParameters
                    }
                    "NonLinearClickTracking" -> {
                        // A child parser that yields no clickTracking adds nothing, and the list
                        // stays null if none of them ever does.
                        vastParser.readChildren(ClickTrackingParser::class.java, connectionRoute).clickTracking
                            ?.let {
                                if (nonLinear.nonLinearClickTrackingList == null) {
                                    nonLinear.nonLinearClickTrackingList = ArrayList()
                                }
                                nonLinear.nonLinearClickTrackingList?.add(it)
                            }
                    }
                    "StaticResource" -> {
                        // Static resources are stored even when value or creativeType is missing.
                        // The InLine check at the closing tag ignores such entries only for the
                        // validity test; it does not remove them from the list.
                        vastParser.readChildren(StaticResourceParser::class.java, connectionRoute).staticResource
                            ?.let {
                                if (nonLinear.staticResources == null) {
                                    nonLinear.staticResources = ArrayList()
                                }
                                nonLinear.staticResources?.add(it)
                            }
                    }

                    "IFrameResource" -> {
                        // IFrame and HTML resources are kept as raw text; a null read skips the
                        // add and leaves the list uncreated.
                        vastParser.readText()?.let {
                            if (nonLinear.iFrameResources == null) {
                                nonLinear.iFrameResources = ArrayList()
                            }
                            nonLinear.iFrameResources?.add(it)
                        }
                    }
                    "HTMLResource" -> {
                        vastParser.readText()?.let {
                            if (nonLinear.htmlResources == null) {
                                nonLinear.htmlResources = ArrayList()
                            }
                            nonLinear.htmlResources?.add(it)
                        }
                    }
                }
            }
            XmlEventType.END_TAG_EVENT -> {
                if (parser.name == "NonLinear") {
                    // The resource and size checks apply only under InLine. A NonLinear inside a
                    // Wrapper never clears valid here.
                    if (route.contains("InLine")) {
                        // Example: a single StaticResource with a value but no creativeType
                        // filters down to an empty list, so valid is cleared unless an IFrame or
                        // HTML resource exists.
                        val validStaticResources = nonLinear.staticResources?.filter {
                            it.value != null && it.creativeType != null
                        }
                        if (validStaticResources.isNullOrEmpty() &&
                            nonLinear.iFrameResources.isNullOrEmpty() &&
                            nonLinear.htmlResources.isNullOrEmpty()
                        ) {
                            valid = false
                        }
                        // This is checked separately from resources, so either failure alone
                        // clears valid.
                        if (nonLinear.width == null || nonLinear.height == null) {
                            valid = false
                        }
                    }
                    // Extraction runs on every closing NonLinear tag, whether or not valid was
                    // cleared.
                    nonLinear.xmlString = TagHandler.extract(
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
