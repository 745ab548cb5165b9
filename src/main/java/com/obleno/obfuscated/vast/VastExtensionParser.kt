/*
 * Builds a VastExtension from an Extension element. The start tag supplies its type attribute, and
 * text events supply its trimmed value. Each Verification inside the outermost AdVerifications is
 * handed to a VerificationParser through reader.readChildren. adVerificationDepth rises and falls
 * with AdVerifications tags so that nested containers are skipped, and the closing Extension tag
 * stores the extracted markup.
 */
package com.obleno.obfuscated.vast

import com.ad.core.adFetcher.model.VastExtension
import com.obleno.obfuscated.util.getXmlParser
import com.obleno.obfuscated.xml.TagHandler
import com.obleno.obfuscated.xml.XmlEventType
import com.obleno.obfuscated.xml.XmlTagReader

internal class VastExtensionParser : TagHandler {

    /**
     * Counts the AdVerifications elements currently open. A Verification inside a nested
     * AdVerifications sees 2 and is skipped.
     */
    var adVerificationDepth: Int = 0

    val vastExtension = VastExtension()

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
                vastExtension.type = parser.getAttributeValue(null, "type")
            }
            // Each text event replaces value, so only the last one is kept.
            XmlEventType.TEXT_TAG_EVENT -> vastExtension.value = parser.text.trim()
            XmlEventType.NEXT_TAG_EVENT -> {
                val extensionRoute = XmlTagReader.childPath(route, "Extension")
                when (parser.name ?: return) {
                    "AdVerifications" -> {
                        adVerificationDepth++
                        if (vastExtension.adVerifications == null) {
                            // The list is created at the first AdVerifications, so an Extension
                            // without one leaves adVerifications null, while an empty container
                            // leaves an empty list.
                            vastExtension.adVerifications = ArrayList()
                        }
                    }
                    "Verification" -> {
                        // Only verifications directly inside the outermost AdVerifications element are read
                        if (adVerificationDepth == 1) {
                            val verificationRoute =
                                XmlTagReader.childPath(extensionRoute, "AdVerifications")
                            val verificationParser =
                                reader.readChildren(VerificationParser::class.java, verificationRoute)
                            // A Verification whose parser yields no verification is not added.
                            verificationParser.verification?.let {
                                vastExtension.adVerifications?.add(it)
                            }
                        }
                    }
                }
            }
            XmlEventType.END_TAG_EVENT -> {
                // Unnamed end events return early without changing adVerificationDepth.
                when (parser.name ?: return) {
                    "AdVerifications" -> {
                        adVerificationDepth--
                    }
                    "Extension" -> {
                        vastExtension.xmlString =
                            TagHandler.extract(reader.xmlText, startColumn, parser.columnNumber)
                    }
                }
            }
            else -> {}
        }
    }

    companion object
}
