/*
 * Builds one AdSystem model from the XML events an XmlTagReader passes to handleEvent, one event
 * per call. The start tag supplies the version attribute and a start column, text supplies the
 * trimmed value, and the closing AdSystem tag stores the raw markup between the two columns as
 * xmlString.
 */
package com.obleno.obfuscated.vast

import com.ad.core.adFetcher.model.AdSystem
import com.obleno.obfuscated.util.getXmlParser
import com.obleno.obfuscated.xml.TagHandler
import com.obleno.obfuscated.xml.XmlEventType
import com.obleno.obfuscated.xml.XmlTagReader

internal class AdSystemParser : TagHandler {

    val adSystem = AdSystem()
    /**
     * Column of the start tag. It stays null until a start event arrives and is passed unchanged
     * to TagHandler.extract.
     */
    var startColumn: Int? = null

    // region TagHandler

    override fun handleEvent(reader: XmlTagReader, eventType: XmlEventType, route: String) {
        val parser = reader.getXmlParser("vastParser", eventType, "vastParserEvent", route, "route")
        when (eventType) {
            XmlEventType.START_TAG_EVENT -> {
                startColumn = parser.columnNumber
                adSystem.version = parser.getAttributeValue(null, "version")
            }
            XmlEventType.TEXT_TAG_EVENT -> {
                adSystem.value = parser.text.trim()
            }
            XmlEventType.END_TAG_EVENT -> {
                if (parser.name == "AdSystem") {
                    adSystem.xmlString = TagHandler.extract(
                        reader.xmlText,
                        startColumn,
                        parser.columnNumber
                    )
                }
            }
            else -> {
                // no-op
            }
        }
    }

    // endregion TagHandler

    companion object {
    }

}
