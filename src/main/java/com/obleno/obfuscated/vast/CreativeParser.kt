/*
 * Builds a Creative from events that an XmlTagReader feeds to handleEvent. The opening tag
 * supplies the column and attributes. Each child start is handed to a child parser through
 * reader.readChildren, with a route extended by childPath, and its result is merged into creative.
 * The closing Creative tag stores the element's raw text. Callers read creative, valid and
 * completed after the closing tag.
 */
package com.obleno.obfuscated.vast

import com.ad.core.adFetcher.model.Creative
import com.obleno.obfuscated.util.getXmlParser
import com.obleno.obfuscated.xml.TagHandler
import com.obleno.obfuscated.xml.XmlEventType
import com.obleno.obfuscated.xml.XmlTagReader

/**
 * Reads one Creative element. completed turns true once a valid Linear, NonLinear or CompanionAds
 * is attached; valid turns false when a Linear or CompanionAds child reports itself invalid.
 */
internal class CreativeParser : TagHandler {

    companion object {}

    /**
     * Column of the opening tag, paired with the closing tag's column to cut the element's text
     * out of reader.xmlText.
     */
    var startColumn: Int? = null
    val creative = Creative()
    var valid = true
    var completed = false
    // Only CreativeExtension elements directly inside the first CreativeExtensions level are read
    var creativeExtensionsDepth = 0

    override fun handleEvent(reader: XmlTagReader, type: XmlEventType, routeHint: String) {
        val parser = reader.getXmlParser("vastParser", type, "vastParserEvent", routeHint, "route")
        when (type) {
            XmlEventType.START_TAG_EVENT -> {
                startColumn = parser.columnNumber
                creative.creativeId = parser.getAttributeValue(null, "id")
                creative.adId = parser.getAttributeValue(null, "adId")
                // A sequence that is not an integer becomes null instead of throwing: "2" gives 2,
                // "first" gives null.
                creative.sequence = parser.getAttributeValue(null, "sequence")?.toIntOrNull()
                creative.apiFramework = parser.getAttributeValue(null, "apiFramework")
            }
            XmlEventType.NEXT_TAG_EVENT -> {
                val childRoute = XmlTagReader.childPath(routeHint, "Creative")
                // A child event with no tag name is skipped; return leaves only this call.
                when (parser.name ?: return) {
                    "UniversalAdId" -> {
                        val universalAdId = reader.readChildren(UniversalAdIdParser::class.java, childRoute).universalAdId
                        // Lists are created at the first entry, so a Creative with no
                        // UniversalAdId keeps null rather than an empty list.
                        if (creative.universalAdIds == null) {
                            creative.universalAdIds = mutableListOf()
                        }
                        creative.universalAdIds?.add(universalAdId)
                    }
                    "CreativeExtensions" -> {
                        // Unlike the other lists, this one is created when the wrapper opens, so
                        // an empty CreativeExtensions element gives an empty list, not null.
                        creativeExtensionsDepth++
                        if (creative.creativeExtensions == null) {
                            creative.creativeExtensions = mutableListOf()
                        }
                    }
                    "CreativeExtension" -> {
                        if (creativeExtensionsDepth == 1) {
                            creative.creativeExtensions?.add(
                                reader.readChildren(
                                    CreativeExtensionParser::class.java,
                                    XmlTagReader.childPath(childRoute, "CreativeExtensions")
                                ).creativeExtension
                            )
                        }
                    }
                    "Linear" -> {
                        val linearParser = reader.readChildren(LinearParser::class.java, childRoute)
                        // A later valid Linear replaces an earlier one. An invalid Linear clears
                        // valid but leaves completed as it was: a valid CompanionAds before an
                        // invalid Linear ends with completed true and valid false.
                        if (linearParser.valid) {
                            creative.linear = linearParser.linear
                            completed = true
                        } else {
                            valid = false
                        }
                    }
                    "NonLinear" -> {
                        val nonLinearParser = reader.readChildren(
                            NonLinearParser::class.java,
                            XmlTagReader.childPath(childRoute, "NonLinearAds")
                        )
                        // An invalid NonLinear is dropped without clearing valid, unlike Linear
                        // and CompanionAds.
                        if (nonLinearParser.valid) {
                            if (creative.nonLinears == null) {
                                creative.nonLinears = mutableListOf()
                            }
                            creative.nonLinears?.add(nonLinearParser.nonLinear)
                            completed = true
                        }
                    }
                    "Tracking" -> {
                        // Linear and companion trackings are read by their own parsers, so this is
                        // NonLinearAds/TrackingEvents/Tracking.
                        val tracking = reader.readChildren(
                            CompanionTrackingParser::class.java,
                            XmlTagReader.childPath(childRoute, "NonLinearAds")
                        ).tracking
                        // Trackings from every NonLinearAds block go into one list, in document
                        // order.
                        if (creative.nonLinearTrackingEvents == null) {
                            creative.nonLinearTrackingEvents = mutableListOf()
                        }
                        creative.nonLinearTrackingEvents?.add(tracking)
                    }
                    "CompanionAds" -> {
                        val companionAdsParser = reader.readChildren(CompanionAdsParser::class.java, childRoute)
                        // A later valid CompanionAds replaces the earlier companionAds.
                        if (companionAdsParser.valid) {
                            creative.companionAds = companionAdsParser.companionAds
                            completed = true
                        } else {
                            valid = false
                        }
                    }
                }
            }
            XmlEventType.END_TAG_EVENT -> {
                // Closing tags other than CreativeExtensions and Creative are ignored. The depth
                // falls here, so a second CreativeExtensions block is again read at depth 1.
                when (parser.name) {
                    "CreativeExtensions" -> creativeExtensionsDepth--
                    "Creative" -> creative.xmlString = TagHandler.extract(reader.xmlText, startColumn, parser.columnNumber)
                }
            }
            else -> Unit
        }
    }
}
