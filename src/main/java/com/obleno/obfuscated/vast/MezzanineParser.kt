/*
 * Fills one Mezzanine from its start-tag attributes and trimmed text, then captures its XML slice
 * when the closing Mezzanine tag arrives.
 */
package com.obleno.obfuscated.vast

import com.ad.core.adFetcher.model.Mezzanine
import com.obleno.obfuscated.util.getXmlParser
import com.obleno.obfuscated.xml.TagHandler
import com.obleno.obfuscated.xml.XmlEventType
import com.obleno.obfuscated.xml.XmlTagReader

internal class MezzanineParser : TagHandler {
    private var startColumn: Int? = null
    val mezzanine = Mezzanine()
    private var delivery: String? = null
    private var type: String? = null
    private var width: String? = null
    private var height: String? = null

    override fun handleEvent(reader: XmlTagReader, event: XmlEventType, route: String) {
        val xmlParser = reader.getXmlParser(
                "vastParser", event,
                "vastParserEvent", route, "route"
        )

        when (event) {
            XmlEventType.START_TAG_EVENT -> {
                // This start column is paired with the closing tag's column for
                // TagHandler.extract.
                startColumn = xmlParser.columnNumber

                // delivery, type, width and height are written only when present, so an absent
                // attribute leaves whatever value mezzanine already holds; codec, id and mediaType
                // are assigned even when null.
                delivery = xmlParser.getAttributeValue(null, "delivery")
                delivery?.let {
                    mezzanine.delivery = it
                }
                type = xmlParser.getAttributeValue(null, "type")
                type?.let {
                    mezzanine.type = it
                }
                width = xmlParser.getAttributeValue(null, "width")
                width?.let {
                    // Width, height and fileSize use toIntOrNull, so a value such as "1920.5"
                    // becomes null.
                    mezzanine.width = it.toIntOrNull()
                }
                height = xmlParser.getAttributeValue(null, "height")
                height?.let {
                    mezzanine.height = it.toIntOrNull()
                }
                mezzanine.codec = xmlParser.getAttributeValue(null, "codec")
                mezzanine.id = xmlParser.getAttributeValue(null, "id")
                xmlParser.getAttributeValue(null, "fileSize")?.let {
                    mezzanine.fileSize = it.toIntOrNull()
                }
                mezzanine.mediaType = xmlParser.getAttributeValue(null, "mediaType")
            }
            XmlEventType.TEXT_TAG_EVENT -> {
                // Surrounding whitespace and line breaks are trimmed; a later text event would
                // overwrite an earlier one.
                mezzanine.value = xmlParser.text.trim()
            }
            XmlEventType.END_TAG_EVENT -> {
                // Only the closing Mezzanine tag captures xmlString; any other closing name is
                // ignored.
                if (xmlParser.name == "Mezzanine") {
                    mezzanine.xmlString = TagHandler.extract(reader.xmlText, startColumn, xmlParser.columnNumber)
                }
            }

            else -> {}
        }
    }
}
