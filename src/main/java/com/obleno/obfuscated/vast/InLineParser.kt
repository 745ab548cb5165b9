/*
 * Assembles an InLine ad from the children of an InLine element, handing each known child tag to
 * its own handler or reading its text directly. Impressions and creatives are kept only when their
 * handlers report valid. Creatives are also counted only at the first Creatives nesting level. The
 * closing InLine tag then judges the whole ad and saves its raw XML. Containers such as
 * AdVerifications and Extensions must open before their Verification or Extension children,
 * because they create the lists those children are appended to.
 */
package com.obleno.obfuscated.vast

import com.ad.core.adFetcher.model.InLine
import com.obleno.obfuscated.util.getXmlParser
import com.obleno.obfuscated.xml.TagHandler
import com.obleno.obfuscated.xml.XmlEventType
import com.obleno.obfuscated.xml.XmlParseException
import com.obleno.obfuscated.xml.XmlTagReader

internal class InLineParser : TagHandler {

    companion object {}

    var startColumn: Int? = null
    val inLine = InLine()
    /**
     * Starts true and can only be cleared, at the closing InLine tag; callers should read it after
     * that tag has been processed.
     */
    var valid = true
    // Only Creative elements directly inside the first Creatives level are parsed
    var creativesDepth = 0
    /**
     * Holds the handlers of accepted creatives, in the same order as inLine.creatives, so the end
     * tag can check their completed flags.
     */
    val creatives = mutableListOf<CreativeParser>()

    override fun handleEvent(reader: XmlTagReader, type: XmlEventType, routeHint: String) {
        val parser = reader.getXmlParser("vastParser", type, "vastParserEvent", routeHint, "route")
        when (type) {
            XmlEventType.START_TAG_EVENT -> {
                startColumn = parser.columnNumber
            }
            XmlEventType.NEXT_TAG_EVENT -> {
                // Events without an element name are ignored.
                val element = parser.name ?: return
                // The route passed to child handlers extends the incoming route with InLine;
                // nested containers extend it once more.
                val childRoute = XmlTagReader.childPath(routeHint, "InLine")
                when (element) {
                    "Impression" -> {
                        val impressionParser = reader.readChildren(ImpressionParser::class.java, childRoute)
                        // An impression whose handler reports invalid is dropped rather than
                        // stored.
                        val impression = impressionParser.impression.takeIf { impressionParser.valid }
                        if (impression != null) {
                            inLine.impressions.add(impression)
                        }
                    }
                    "Creatives" -> creativesDepth++
                    "Creative" -> {
                        // With one Creatives open the depth is 1 and the Creative is parsed. If a
                        // second Creatives opened inside it, the depth would be 2 and Creative
                        // elements there would be skipped.
                        if (creativesDepth == 1) {
                            val creativeParser = reader.readChildren(
                                CreativeParser::class.java,
                                XmlTagReader.childPath(childRoute, "Creatives")
                            )
                            val creative = creativeParser.creative.takeIf { creativeParser.valid }
                            if (creative != null) {
                                inLine.creatives.add(creative)
                                // Kept alongside the model so the completion check at the closing
                                // InLine tag can see the handler's state.
                                creatives.add(creativeParser)
                            }
                        }
                    }
                    "Error" -> {
                        // The errors list is created on the first Error element, even if that
                        // element then yields no text.
                        if (inLine.errors == null) {
                            inLine.errors = mutableListOf()
                        }
                        // A null text result adds nothing.
                        val error = reader.readText()
                        if (error != null) {
                            inLine.errors?.add(error)
                        }
                    }
                    "Advertiser" -> inLine.advertiser =
                        reader.readChildren(AdvertiserParser::class.java, childRoute).advertiser
                    "Category" -> {
                        // A Category whose handler yields null is skipped, and the list is only
                        // created once a category exists.
                        val category = reader.readChildren(CategoryParser::class.java, childRoute).category
                        if (category != null) {
                            if (inLine.categories == null) {
                                inLine.categories = mutableListOf()
                            }
                            inLine.categories?.add(category)
                        }
                    }
                    "Expires" -> {
                        // Missing text becomes the empty string, which toInt rejects. So "3600"
                        // gives 3600, while "" or "1h" raises UnexpectedValueException naming the
                        // Expires tag.
                        val expiresText = reader.readText() ?: ""
                        inLine.expires = try {
                            expiresText.toInt()
                        } catch (e: NumberFormatException) {
                            throw XmlParseException.UnexpectedValueException(expiresText, "Expires")
                        }
                    }
                    "Pricing" -> inLine.pricing =
                        reader.readChildren(PricingParser::class.java, childRoute).pricing
                    "AdServingId" -> inLine.adServingId = reader.readText() ?: ""
                    "AdSystem" -> inLine.adSystem =
                        reader.readChildren(AdSystemParser::class.java, childRoute).adSystem
                    "AdTitle" -> inLine.adTitle = reader.readText() ?: ""
                    "Description" -> inLine.description = reader.readText()
                    "Survey" -> inLine.survey =
                        reader.readChildren(SurveyParser::class.java, childRoute).survey
                    "ViewableImpression" -> inLine.viewableImpression =
                        reader.readChildren(ViewableImpressionParser::class.java, childRoute).viewableImpression
                    "AdVerifications" -> {
                        // Only creates the list; the Verification children that follow are what
                        // fill it.
                        if (inLine.adVerifications == null) {
                            inLine.adVerifications = mutableListOf()
                        }
                    }
                    "Verification" -> {
                        val verification = reader.readChildren(
                            VerificationParser::class.java,
                            XmlTagReader.childPath(childRoute, "AdVerifications")
                        ).verification
                        if (verification != null) {
                            // The safe call means that if no AdVerifications tag came first, the
                            // list is still null and the verification is not stored.
                            inLine.adVerifications?.add(verification)
                        }
                    }
                    "Extensions" -> {
                        // Only creates the list; later Extension children append to it.
                        if (inLine.extensions == null) {
                            inLine.extensions = mutableListOf()
                        }
                    }
                    "Extension" -> {
                        val extension = reader.readChildren(
                            VastExtensionParser::class.java,
                            XmlTagReader.childPath(childRoute, "Extensions")
                        ).vastExtension
                        if (extension != null) {
                            // As with verifications, nothing is stored unless an Extensions tag
                            // opened first.
                            inLine.extensions?.add(extension)
                        }
                    }
                }
            }
            XmlEventType.TEXT_TAG_EVENT -> {
                if (parser.text.trim().isEmpty()) {
                    return
                }
            }
            XmlEventType.END_TAG_EVENT -> {
                if ("Creatives" == parser.name) {
                    // Pairs with the increment on the opening Creatives tag, so a later sibling
                    // Creatives starts again at depth 1.
                    creativesDepth--
                } else if ("InLine" == parser.name) {
                    // An InLine needs impressions and at least one completed creative
                    if (inLine.impressions.isEmpty()) {
                        valid = false
                    }
                    if (inLine.creatives.isEmpty()) {
                        valid = false
                    } else {
                        // At least one accepted creative's handler must report completed; having
                        // creatives alone is not enough.
                        val hasCompleted = creatives.any { it.completed }
                        if (!hasCompleted) {
                            valid = false
                        }
                    }

                    // The raw XML is saved whether or not the ad passed the checks above.
                    inLine.xmlString = TagHandler.extract(reader.xmlText, startColumn, parser.columnNumber)
                }
            }
        }
    }
}
