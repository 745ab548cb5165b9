/*
 * Declares the callback XmlTagReader.readChildren invokes for each parser event in an element,
 * with the reader and route, plus a helper that cuts raw XML by offsets.
 */
package com.obleno.obfuscated.xml

import com.obleno.obfuscated.xml.XmlParseException.InvalidStructureException
import com.obleno.obfuscated.xml.XmlParseException.UnexpectedValueException
import java.io.IOException
import org.xmlpull.v1.XmlPullParserException

internal interface TagHandler {

    @Throws(
        InvalidStructureException::class,
        UnexpectedValueException::class,
        IOException::class,
        IllegalAccessException::class,
        InstantiationException::class,
        XmlPullParserException::class
    )
    fun handleEvent(reader: XmlTagReader, event: XmlEventType, route: String)

    companion object {

        fun extract(
            initialXmlString: String,
            startOffset: Int?,
            endOffset: Int
        ): String? {

            // Offsets are one-based: for "<a>hi</a>" with startOffset 4 and endOffset 6, the text
            // before index 3 is "<a>", its last '<' is at 0, giving "<a>hi"; no '<' or
            // out-of-range offsets give null.
            if (startOffset == null) return null

            val actualStartIndex = startOffset - 1

            return try {
                val openingTagIndex = initialXmlString.substring(
                    0,
                    actualStartIndex
                ).lastIndexOf(char = '<', ignoreCase = false)
                val actualEndIndex = endOffset - 1
                initialXmlString.substring(openingTagIndex, actualEndIndex)
            } catch (e: IndexOutOfBoundsException) {
                null
            }
        }
    }
}
