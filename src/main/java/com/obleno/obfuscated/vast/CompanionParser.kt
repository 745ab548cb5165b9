/*
 * Builds one CompanionVast from a Companion element as a pull-parsing tag handler. The start event
 * reads the element's attributes. Each child-tag event either reads text directly or hands the
 * child to a nested parser through reader.readChildren and stores the field it returns. The end
 * event checks the result and captures the element's XML slice. trackingDepth rises and falls with
 * TrackingEvents and decides whether a Tracking child is read, so TrackingEvents must open before
 * its Tracking children for their list to exist.
 */
package com.obleno.obfuscated.vast

import com.ad.core.adFetcher.model.CompanionVast
import com.obleno.obfuscated.util.getXmlParser
import com.obleno.obfuscated.xml.TagHandler
import com.obleno.obfuscated.xml.XmlEventType
import com.obleno.obfuscated.xml.XmlTagReader

internal class CompanionParser : TagHandler {
    /**
     * Column of the start tag, kept until the closing Companion tag so both ends can be passed to
     * TagHandler.extract; it stays null if no start event arrived.
     */
    private var startColumn: Int? = null
    val companionVast = CompanionVast()
    /**
     * Number of TrackingEvents elements currently open; Tracking is read only at a depth of
     * exactly one.
     */
    private var trackingDepth = 0
    /**
     * Set to false at the closing Companion tag when an InLine companion has no usable resource;
     * otherwise it stays true.
     */
    var valid = true

    override fun handleEvent(reader: XmlTagReader, event: XmlEventType, route: String) {
        val xmlParser = reader.getXmlParser(
                "vastParser", event,
                "vastParserEvent", route, "route"
        )

        when (event) {
            XmlEventType.START_TAG_EVENT -> {
                startColumn = xmlParser.columnNumber
                companionVast.id = xmlParser.getAttributeValue(null, "id")
                // Numeric attributes go through toIntOrNull, so an absent or non-numeric value
                // such as "300px" becomes null instead of throwing.
                companionVast.width = xmlParser.getAttributeValue(null, "width")?.toIntOrNull()
                companionVast.height = xmlParser.getAttributeValue(null, "height")?.toIntOrNull()
                companionVast.expandedHeight = xmlParser.getAttributeValue(null, "expandedHeight")?.toIntOrNull()
                companionVast.expandedWidth = xmlParser.getAttributeValue(null, "expandedWidth")?.toIntOrNull()
                companionVast.assetHeight = xmlParser.getAttributeValue(null, "assetHeight")?.toIntOrNull()
                companionVast.assetWidth = xmlParser.getAttributeValue(null, "assetWidth")?.toIntOrNull()
                companionVast.apiFramework = xmlParser.getAttributeValue(null, "apiFramework")
                companionVast.adSlotId = xmlParser.getAttributeValue(null, "adSlotId")
                companionVast.pxRatio = xmlParser.getAttributeValue(null, "pxratio")?.toBigDecimalOrNull()
                // An absent renderingMode falls back to "default"; the other attributes stay null
                // when absent.
                companionVast.renderingMode = xmlParser.getAttributeValue(null, "renderingMode") ?: "default"
            }

            XmlEventType.NEXT_TAG_EVENT -> {
                val nextRoute = XmlTagReader.childPath(route, "NonLinear")
                // An event with no tag name returns from the handler without changing anything.
                when (xmlParser.name ?: return) {

                    "AdParameters" -> {
                        companionVast.adParameters = reader.readChildren(
                            AdParametersParser::class.java, nextRoute
                        ).adParameters
                    }

                    "AltText" -> {
                        companionVast.altText = reader.readText()
                    }

                    "CompanionClickTracking" -> {
                        reader.readChildren(ClickTrackingParser::class.java, nextRoute).clickTracking?.let {
                            // Resource and click-tracking lists are created only when their first
                            // item arrives, so a companion without such children keeps a null list
                            // rather than an empty one.
                            if (companionVast.companionClickTracking == null) {
                                companionVast.companionClickTracking = ArrayList()
                            }
                            companionVast.companionClickTracking?.add(it)
                        }
                    }

                    "CompanionClickThrough" -> {
                        companionVast.companionClickThrough = reader.readText()
                    }

                    "HTMLResource" -> {
                        reader.readText()?.let {
                            if (companionVast.htmlResources == null) {
                                companionVast.htmlResources = ArrayList()
                            }
                            companionVast.htmlResources?.add(it)
                        }
                    }

                    "IFrameResource" -> {
                        reader.readText()?.let {
                            if (companionVast.iFrameResources == null) {
                                companionVast.iFrameResources = ArrayList()
                            }
                            companionVast.iFrameResources?.add(it)
                        }
                    }

                    "StaticResource" -> {
                        reader.readChildren(StaticResourceParser::class.java, nextRoute).staticResource?.let {
                            if (companionVast.staticResources == null) {
                                companionVast.staticResources = ArrayList()
                            }
                            companionVast.staticResources?.add(it)
                        }
                    }

                    "Tracking" -> {
                        // Tracking outside TrackingEvents, or nested two levels deep, is skipped;
                        // at depth one the list it adds to was already created when TrackingEvents
                        // opened.
                        if (trackingDepth == 1) {
                            reader.readChildren(CompanionTrackingParser::class.java, XmlTagReader.childPath(nextRoute, "TrackingEvents")).tracking?.let {
                                companionVast.trackingEvents?.add(it)
                            }
                        }
                    }

                    "TrackingEvents" -> {
                        ++trackingDepth
                        if (companionVast.trackingEvents == null) {
                            companionVast.trackingEvents = ArrayList()
                        }
                    }
                }
            }

            XmlEventType.END_TAG_EVENT -> {
                when (xmlParser.name ?: return) {
                    "Companion" -> {
                        // validate
                        if (route.contains("InLine")) {
                            // Validation applies only when the route contains InLine. A static
                            // resource counts only if both its value and creativeType are set, so
                            // a companion whose only StaticResource lacks creativeType, with no
                            // IFrame or HTML resource, is marked invalid.
                            val staticResources = companionVast.staticResources?.filter { it.value != null && it.creativeType != null }
                            if ((staticResources.isNullOrEmpty()) && companionVast.iFrameResources.isNullOrEmpty() && companionVast.htmlResources.isNullOrEmpty()) {
                                valid = false
                            }
                        }

                        // The raw XML is captured for every Companion, whether valid or not.
                        companionVast.xmlString = TagHandler.extract(reader.xmlText, startColumn, xmlParser.columnNumber)
                    }

                    "TrackingEvents" -> {
                        --trackingDepth
                    }
                }
            }

            else -> {}
        }
    }
}
