/*
 * Reads one CreativeExtension element: its type attribute, its other attributes as a map, its
 * inner body and its XML slice. The body does not come from pull events. Instead, extractValues
 * first collects every extension body from the whole document with a regex into state shared by
 * all instances. Each closing CreativeExtension tag then takes the next body in order.
 * extractValues must therefore run on the same document before parsing starts.
 */
package com.obleno.obfuscated.vast

import com.ad.core.adFetcher.model.CreativeExtension
import com.obleno.obfuscated.util.getXmlParser
import com.obleno.obfuscated.xml.TagHandler
import com.obleno.obfuscated.xml.XmlEventType
import com.obleno.obfuscated.xml.XmlTagReader
import kotlin.math.max

internal class CreativeExtensionParser : TagHandler {
    private var startColumn: Int? = null
    val creativeExtension = CreativeExtension()

    override fun handleEvent(reader: XmlTagReader, event: XmlEventType, route: String) {
        val xmlParser = reader.getXmlParser(
                "vastParser", event,
                "vastParserEvent", route, "route"
        )
        when (event) {
            XmlEventType.START_TAG_EVENT -> {
                if (xmlParser.name == "CreativeExtension") {
                    startColumn = xmlParser.columnNumber
                    for (i in 0 until xmlParser.attributeCount) {
                        if (xmlParser.getAttributeName(i) == "type") {
                            creativeExtension.type = xmlParser.getAttributeValue(i)
                        } else {
                            creativeExtension.attributes[xmlParser.getAttributeName(i)] = xmlParser.getAttributeValue(i)
                        }
                    }
                }
            }
            XmlEventType.END_TAG_EVENT -> {
                if (xmlParser.name == "CreativeExtension") {
                    // When more closing tags arrive than bodies were found, value is left unset
                    // instead of failing.
                    if (creativeIndex < values.size) {
                        creativeExtension.value = values[creativeIndex++]
                    }
                    creativeExtension.xmlString = TagHandler.extract(
                        reader.xmlText,
                        startColumn,
                        xmlParser.columnNumber
                    )
                }
            }

            else -> {}
        }
    }

    companion object {
        /**
         * Position of the next body to hand out; extractValues resets it to zero and each closing
         * tag advances it by one.
         */
        private var creativeIndex = 0
        private val values: MutableList<String> = mutableListOf()
        /**
         * With DOTALL, "." also matches line breaks, so a body that spans lines is captured. Each
         * match stops at the first closing tag.
         */
        private val creativeExtensionPattern = """<\s*CreativeExtension(\s[^>]*)?>((?!</\s*CreativeExtension\s*>).)*</\s*CreativeExtension\s*>""".toRegex(RegexOption.DOT_MATCHES_ALL)

        fun extractValues(xml: String) {
            values.clear()
            creativeIndex = 0
            var currentMatch = creativeExtensionPattern.find(xml)
            while (currentMatch != null) {
                val match = currentMatch.value
                // The body lies between the first '>' and the last '<' of the match: for
                // <CreativeExtension type="a">x</CreativeExtension> that gives "x".
                val startIndex = match.indexOf('>') + 1
                val endIndex = max(match.lastIndexOf('<'), 0)
                values.add(match.substring(startIndex, endIndex))
                currentMatch = currentMatch.next()
            }
        }
    }
}
