/*
 * Builds a CompanionAds model from a CompanionAds element. Each Companion child goes to a
 * CompanionParser run through reader.readChildren, and only companions that parser marks valid are
 * kept. The start tag supplies the required attribute and the start column. At the closing tag, an
 * element under an InLine route is marked invalid if no companion survived, and its markup is
 * extracted. Callers should read companionAds and valid after the element has ended.
 */
package com.obleno.obfuscated.vast

import com.ad.core.adFetcher.model.CompanionAds
import com.obleno.obfuscated.xml.TagHandler
import com.obleno.obfuscated.xml.XmlEventType
import com.obleno.obfuscated.xml.XmlTagReader
import com.obleno.obfuscated.util.getXmlParser

internal class CompanionAdsParser : TagHandler {

    val companionAds = CompanionAds()

    /**
     * Starts true and only turns false at the closing CompanionAds tag, so it means nothing before
     * that tag is handled.
     */
    var valid: Boolean = true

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
                companionAds.required = parser.getAttributeValue(null, "required")
            }
            XmlEventType.NEXT_TAG_EVENT -> {
                val companionRoute = XmlTagReader.childPath(route, "CompanionAds")

                if (parser.name == "Companion") {
                    val companionParser =
                        reader.readChildren(CompanionParser::class.java, companionRoute)

                    // A companion rejected by its parser is dropped. The list is created lazily,
                    // so it stays null rather than empty when no companion is kept, which the
                    // InLine check treats the same as an empty list.
                    companionParser.takeIf { it.valid }?.companionVast?.let {
                        if (companionAds.companionList == null) {
                            companionAds.companionList = ArrayList()
                        }
                        companionAds.companionList?.add(it)
                    }
                }
            }
            XmlEventType.END_TAG_EVENT -> {
                if (parser.name == "CompanionAds") {
                    // Inline companion ads need at least one valid companion
                    if (route.contains("InLine")) {
                        val companionList = companionAds.companionList
                        if (companionList == null || companionList.isEmpty()) {
                            valid = false
                        }
                    }

                    companionAds.xmlString =
                        TagHandler.extract(reader.xmlText, startColumn, parser.columnNumber)
                }
            }
            else -> {}
        }
    }

    companion object
}
