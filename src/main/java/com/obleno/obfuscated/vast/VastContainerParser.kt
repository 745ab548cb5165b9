/*
 * Builds a VastContainer from the root element, reading the version attribute when the element
 * opens. Each Ad child goes to an AdParser and is kept only if that handler reports valid, while
 * Error children are read as text. The closing tag accepts either VAST or DAAST as the root name.
 * There it marks the container invalid if it holds no ads and no errors, then saves the raw XML
 * between the start and end columns.
 */
package com.obleno.obfuscated.vast

import com.ad.core.adFetcher.model.VastContainer
import com.obleno.obfuscated.util.getXmlParser
import com.obleno.obfuscated.xml.TagHandler
import com.obleno.obfuscated.xml.XmlEventType
import com.obleno.obfuscated.xml.XmlTagReader

internal class VastContainerParser : TagHandler {

    companion object {}

    var startColumn: Int? = null
    val vastContainer = VastContainer()
    /**
     * Starts true and is only cleared at the closing root tag, so it is meaningful only after that
     * tag.
     */
    var valid = true

    override fun handleEvent(reader: XmlTagReader, type: XmlEventType, routeHint: String) {
        val parser = reader.getXmlParser("vastParser", type, "vastParserEvent", routeHint, "route")
        when (type) {
            XmlEventType.START_TAG_EVENT -> {
                startColumn = parser.columnNumber
                vastContainer.version = parser.getAttributeValue(null, "version")
            }
            XmlEventType.NEXT_TAG_EVENT -> {
                // Events without an element name are ignored.
                val element = parser.name ?: return

                // Child handlers get the incoming route extended with VAST.
                val childRoute = XmlTagReader.childPath(routeHint, "VAST")
                when (element) {
                    "Ad" -> {
                        val adParser = reader.readChildren(AdParser::class.java, childRoute)
                        // An invalid ad ends this event's handling early, so the ads list is not
                        // created for it.
                        val ad = adParser.ad.takeIf { adParser.isValid } ?: return
                        if (vastContainer.ads == null) {
                            // The list is created lazily, so ads stays null when no valid ad was
                            // seen.
                            vastContainer.ads = mutableListOf()
                        }
                        vastContainer.ads?.add(ad)
                    }
                    "Error" -> {
                        // An Error with no text returns before the error list is created.
                        val error = reader.readText() ?: return
                        if (vastContainer.errorList == null) {
                            vastContainer.errorList = mutableListOf()
                        }
                        vastContainer.errorList?.add(error)
                    }
                }
            }
            XmlEventType.END_TAG_EVENT -> {
                // Either root name runs the same checks. For example, a document with one invalid
                // Ad and no Error children leaves both lists null and so sets valid to false.
                if ("VAST" == parser.name || "DAAST" == parser.name) {
                    // A container with neither ads nor errors is invalid
                    if (vastContainer.ads.isNullOrEmpty() && vastContainer.errorList.isNullOrEmpty()) {
                        valid = false
                    }
                    // The raw XML is saved even when the container was marked invalid.
                    vastContainer.xmlString = TagHandler.extract(reader.xmlText, startColumn, parser.columnNumber)
                }
            }
            else -> {}
        }
    }
}
