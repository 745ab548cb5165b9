/*
 * Builds one Wrapper from a Wrapper element as events arrive. The start tag sets flags, with
 * defaults for the missing ones. NEXT_TAG_EVENT sends each child either to readText or to a nested
 * parser via readChildren, and list fields are created when first needed. Creative and
 * Verification children are read only while exactly one Creatives or AdVerifications element is
 * open, tracked by depth counters that END_TAG_EVENT decrements. The closing Wrapper tag marks the
 * wrapper invalid when the tag URI is empty, and it stores the raw XML slice.
 */
package com.obleno.obfuscated.vast

import com.ad.core.adFetcher.model.Wrapper
import com.obleno.obfuscated.util.parseLenientBoolean
import com.obleno.obfuscated.util.getXmlParser
import com.obleno.obfuscated.xml.TagHandler
import com.obleno.obfuscated.xml.XmlEventType
import com.obleno.obfuscated.xml.XmlTagReader

internal class WrapperParser : TagHandler {
    private var startColumn: Int? = null
    /**
     * Number of open Creatives elements. A Creative is parsed only at depth 1, so one outside
     * Creatives or inside a nested Creatives is skipped.
     */
    private var creativesDepth = 0
    private var adVerificationsDepth = 0
    val wrapper = Wrapper()
    /**
     * Cleared only at the closing Wrapper tag, when vastAdTagUri is empty.
     */
    var valid = true
    override fun handleEvent(vastParser: XmlTagReader, vastParserEvent: XmlEventType, route: String) {
        val parser = vastParser.getXmlParser(
            "vastParser", vastParserEvent, "vastParserEvent", route, "route"
        )
        when (vastParserEvent) {
            XmlEventType.START_TAG_EVENT -> {
                startColumn = parser.columnNumber
                // A missing followAdditionalWrappers defaults to true; a present one is parsed
                // leniently.
                parser.getAttributeValue(null, "followAdditionalWrappers")
                    ?.let { wrapper.followAdditionalWrappers = it.parseLenientBoolean() }
                        ?: run {
                            wrapper.followAdditionalWrappers = true
                        }
                // Unlike the flag above, a missing allowMultipleAds defaults to false.
                parser.getAttributeValue(null, "allowMultipleAds")
                    ?.let { wrapper.allowMultipleAds = it.parseLenientBoolean() }
                        ?: run {
                            wrapper.allowMultipleAds = false
                        }
                // This flag has no default, so a missing fallbackOnNoAd leaves null.
                wrapper.fallbackOnNoAd = parser.getAttributeValue(null, "fallbackOnNoAd")
                    ?.let { it.parseLenientBoolean() }
            }
            XmlEventType.NEXT_TAG_EVENT -> {
                val connectionRoute = XmlTagReader.childPath(route, "Wrapper")
                val eventName = parser.name ?: return
                when (eventName) {
                    "VASTAdTagURI" -> {
                        // A null read is stored as an empty string, which the closing Wrapper tag
                        // then treats as invalid.
                        wrapper.vastAdTagUri = vastParser.readText() ?: ""
                    }
                    "Error" -> {
                        // Creates the errors list if it is null, then appends the URL text. An
                        // empty string is used when the read yields null, so every Error tag adds
                        // exactly one entry.
                        wrapper.errors.apply {
                            this?.let {
                            }
                                    ?: ArrayList<String>().run { wrapper.errors = this }
                            val errorUrl = vastParser.readText()
                            wrapper.errors?.add(
                                errorUrl ?: ""
                            )
                        }
                    }
                    "AdSystem" -> {
                        wrapper.adSystem =
                            vastParser.readChildren(AdSystemParser::class.java, connectionRoute).adSystem
                    }
                    "Impression" -> {
                        // Impressions whose parser reports invalid are dropped.
                        vastParser.readChildren(ImpressionParser::class.java, connectionRoute)
                            .takeIf { it.valid }?.impression
                            ?.let {
                                if (wrapper.impressions == null) {
                                    wrapper.impressions = ArrayList()
                                }
                                wrapper.impressions?.add(it)
                            }
                    }
                    "BlockedAdCategories" -> {
                        vastParser
                            .readChildren(BlockedAdCategoriesParser::class.java, connectionRoute)
                            .blockedAdCategories
                            ?.let {
                                if (wrapper.blockedAdCategories == null) {
                                    wrapper.blockedAdCategories = ArrayList()
                                }
                                wrapper.blockedAdCategories?.add(it)
                            }
                    }
                    "Creative" -> {
                        if (creativesDepth == 1) {
                            val creativeRoute =
                                XmlTagReader.childPath(connectionRoute, "Creatives")
                            // The depth-1 guard means a Creatives tag has already created the
                            // list, so the safe-call add does take effect here.
                            vastParser
                                .readChildren(CreativeParser::class.java, creativeRoute)
                                .takeIf { it.valid }?.creative
                                ?.let { wrapper.creatives.apply { this?.add(it) } }
                        }
                    }
                    "Creatives" -> {
                        creativesDepth++
                        if (wrapper.creatives == null) {
                            wrapper.creatives = ArrayList()
                        }
                    }
                    "Extensions" -> {
                        // This only creates the list. Extension children fill it, and an Extension
                        // seen before any Extensions tag finds the list null and is dropped.
                        if (wrapper.extensions == null) {
                            wrapper.extensions = ArrayList()
                        }
                    }
                    "Extension" -> {
                        val vastExtensionRoute =
                            XmlTagReader.childPath(connectionRoute, "Extensions")
                        vastParser
                            .readChildren(VastExtensionParser::class.java, vastExtensionRoute)
                            .vastExtension
                            ?.let { wrapper.extensions.apply { this?.add(it) } }
                    }
                    "ViewableImpression" -> {
                        wrapper.viewableImpression = vastParser
                            .readChildren(ViewableImpressionParser::class.java, connectionRoute)
                            .viewableImpression
                    }
                    "Pricing" -> {
                        wrapper.pricing =
                            vastParser.readChildren(PricingParser::class.java, connectionRoute).pricing
                    }
                    "AdVerifications" -> {
                        // Uses the same depth scheme as Creatives: Verification children are read
                        // only at depth 1.
                        adVerificationsDepth++
                        if (wrapper.adVerifications == null) {
                            wrapper.adVerifications = ArrayList()
                        }
                    }
                    "Verification" -> {
                        if (adVerificationsDepth == 1) {
                            val verificationRoute =
                                XmlTagReader.childPath(connectionRoute, "AdVerifications")
                            vastParser
                                .readChildren(VerificationParser::class.java, verificationRoute)
                                .verification
                                ?.let { wrapper.adVerifications.apply { this?.add(it) } }
                        }
                    }
                }
            }
            XmlEventType.END_TAG_EVENT -> {
                val eventName = parser.name ?: return
                when (eventName) {
                    "Creatives" -> {
                        // Without this decrement, a Creative appearing after Creatives had closed
                        // would still pass the depth-1 check.
                        creativesDepth--
                    }
                    "AdVerifications" -> {
                        adVerificationsDepth--
                    }
                    "Wrapper" -> {
                        // Example: a VASTAdTagURI whose read yields null is stored as "", and this
                        // check then clears valid.
                        if (wrapper.vastAdTagUri.isEmpty()) {
                            valid = false
                        }
                        wrapper.xmlString = TagHandler.extract(
                            vastParser.xmlText,
                            startColumn,
                            parser.columnNumber
                        )
                    }
                }
            }
            else -> {}
        }
    }
}
