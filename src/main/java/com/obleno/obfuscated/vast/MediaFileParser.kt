/*
 * Builds one MediaFile from a MediaFile element and decides whether it is usable. The start tag
 * copies attributes onto mediaFile, converting numbers and booleans, and also keeps the raw
 * delivery, type, width and height strings in fields. Text events supply the trimmed value, and
 * the closing tag runs the InLine checks and extracts the markup.
 */
package com.obleno.obfuscated.vast

import com.ad.core.adFetcher.model.MediaFile
import com.obleno.obfuscated.util.parseLenientBoolean
import com.obleno.obfuscated.util.getXmlParser
import com.obleno.obfuscated.xml.TagHandler
import com.obleno.obfuscated.xml.XmlEventType
import com.obleno.obfuscated.xml.XmlTagReader

internal class MediaFileParser : TagHandler {

    val mediaFile = MediaFile()

    var valid: Boolean = true

    var startColumn: Int? = null

    /**
     * Raw attribute strings are kept apart from mediaFile so the end-tag checks can tell an absent
     * attribute from one that failed to parse.
     */
    var delivery: String? = null
    var type: String? = null
    var width: String? = null
    var height: String? = null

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

                delivery = parser.getAttributeValue(null, "delivery")
                // Delivery and type overwrite mediaFile only when present, so absent attributes
                // leave its existing values in place.
                delivery?.let { mediaFile.delivery = it }

                type = parser.getAttributeValue(null, "type")
                type?.let { mediaFile.type = it }

                width = parser.getAttributeValue(null, "width")
                // A present but non-numeric dimension becomes 0; for example, width="auto" gives
                // 0, which the InLine check rejects for non-audio media.
                width?.let { mediaFile.width = it.toIntOrNull() ?: 0 }

                height = parser.getAttributeValue(null, "height")
                height?.let { mediaFile.height = it.toIntOrNull() ?: 0 }

                mediaFile.codec = parser.getAttributeValue(null, "codec")

                mediaFile.id = parser.getAttributeValue(null, "id")

                // Bitrate, minBitrate, maxBitrate and fileSize follow the same rule: they are set
                // only when present, and become 0 when not an integer.
                parser.getAttributeValue(null, "bitrate")?.let {
                    mediaFile.bitrate = it.toIntOrNull() ?: 0
                }

                parser.getAttributeValue(null, "minBitrate")?.let {
                    mediaFile.minBitrate = it.toIntOrNull() ?: 0
                }

                parser.getAttributeValue(null, "maxBitrate")?.let {
                    mediaFile.maxBitrate = it.toIntOrNull() ?: 0
                }

                parser.getAttributeValue(null, "scalable")?.let {
                    mediaFile.scalable = it.parseLenientBoolean()
                }

                parser.getAttributeValue(null, "maintainAspectRatio")?.let {
                    mediaFile.maintainAspectRatio =
                        it.parseLenientBoolean()
                }

                mediaFile.apiFramework = parser.getAttributeValue(null, "apiFramework")

                parser.getAttributeValue(null, "fileSize")?.let {
                    mediaFile.fileSize = it.toIntOrNull() ?: 0
                }

                mediaFile.mediaType = parser.getAttributeValue(null, "mediaType")
            }
            // Each text event replaces value, so only the last text seen survives.
            XmlEventType.TEXT_TAG_EVENT -> mediaFile.value = parser.text.trim()
            XmlEventType.END_TAG_EVENT -> {
                if (parser.name == "MediaFile") {
                    // A type such as audio/mpeg contains "audio" and skips the dimension checks;
                    // all other types must pass them.
                    val isMediaTypeAudio = mediaFile.type.contains("audio")
                    if (route.contains("InLine")) {
                        // An empty trimmed value, such as whitespace-only text, fails here even
                        // when delivery and type are given.
                        if (delivery == null || type == null || mediaFile.value.isEmpty()) {
                            valid = false
                        }

                        // Non-audio media needs non-zero dimensions given as attributes
                        if (!isMediaTypeAudio) {
                            // With width="640" and height="360", all four branches pass. With
                            // height="0" or height="x", the second branch fails the file. A
                            // missing height attribute fails it by the last branch at the latest.
                            if (mediaFile.width == 0) {
                                valid = false
                            } else if (mediaFile.height == 0) {
                                valid = false
                            } else if (mediaFile.width == null || mediaFile.height == null) {
                                valid = false
                            } else if (width == null || height == null) {
                                valid = false
                            }
                        }
                    }
                    mediaFile.xmlString =
                        TagHandler.extract(reader.xmlText, startColumn, parser.columnNumber)
                }
            }
            else -> {}
        }
    }

    companion object
}
