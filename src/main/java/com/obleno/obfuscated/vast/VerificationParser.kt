/*
 * Builds one Verification from a Verification element. It takes the vendor attribute, executable
 * and JavaScript resources parsed by their own handlers, verification parameters as text, and
 * Tracking entries read only inside TrackingEvents. trackingDepth rises and falls with
 * TrackingEvents so that Tracking is accepted only at exactly one level. The closing Verification
 * tag captures the element's XML slice.
 */
package com.obleno.obfuscated.vast

import com.ad.core.adFetcher.model.Verification
import com.obleno.obfuscated.util.getXmlParser
import com.obleno.obfuscated.xml.TagHandler
import com.obleno.obfuscated.xml.XmlEventType
import com.obleno.obfuscated.xml.XmlTagReader

internal class VerificationParser : TagHandler {
    private var startColumn: Int? = null
    val verification = Verification()
    /**
     * Count of open TrackingEvents elements; zero outside them.
     */
    private var trackingDepth = 0

    override fun handleEvent(reader: XmlTagReader, event: XmlEventType, route: String) {
        val xmlParser = reader.getXmlParser(
                "vastParser", event,
                "vastParserEvent", route, "route"
        )

        when (event) {
            XmlEventType.START_TAG_EVENT -> {
                startColumn = xmlParser.columnNumber
                // vendor is assigned only when the attribute is present.
                xmlParser.getAttributeValue(null, "vendor")?.let {
                    verification.vendor = it
                }
            }
            XmlEventType.NEXT_TAG_EVENT -> {
                val nextRoute = XmlTagReader.childPath(route, "Verification")
                when (xmlParser.name ?: return) {

                    "ExecutableResource" -> {
                        reader.readChildren(ExecutableResourceParser::class.java, nextRoute).executableResource?.let {
                            // Resource lists start null and are created on the first resource, so
                            // a Verification without them keeps null lists.
                            if (verification.executableResources == null) {
                                verification.executableResources = ArrayList()
                            }
                            verification.executableResources?.add(it)
                        }
                    }

                    "JavaScriptResource" -> {
                        reader.readChildren(JavaScriptResourceParser::class.java, nextRoute).javaScriptResource?.let {
                            if (verification.javaScriptResources == null) {
                                verification.javaScriptResources = ArrayList()
                            }
                            verification.javaScriptResources?.add(it)
                        }
                    }

                    "Tracking" -> {
                        // Tracking seen before TrackingEvents opens, or two levels deep, is
                        // skipped; at depth one the list already exists.
                        if (trackingDepth == 1) {
                            reader.readChildren(
                                TrackingVerificationParser::class.java,
                                XmlTagReader.childPath(nextRoute, "TrackingEvents")
                            ).trackingVerification?.let {
                                verification.trackingEvents?.add(it)
                            }
                        }
                    }

                    "TrackingEvents" -> {
                        trackingDepth++
                        if (verification.trackingEvents == null) {
                            verification.trackingEvents = ArrayList()
                        }
                    }

                    "VerificationParameters" -> {
                        // Missing text is stored as an empty string, so verificationParameters is
                        // never null after this element.
                        verification.verificationParameters = reader.readText() ?: ""
                    }
                }
            }
            XmlEventType.END_TAG_EVENT -> {
                // An event whose tag has no name ends the handler without changes.
                when (xmlParser.name ?: return) {

                    "Verification" -> {
                        verification.xmlString = TagHandler.extract(reader.xmlText, startColumn, xmlParser.columnNumber)
                    }

                    "TrackingEvents" -> {
                        trackingDepth--
                    }
                }
            }

            else -> {}
        }
    }
}
