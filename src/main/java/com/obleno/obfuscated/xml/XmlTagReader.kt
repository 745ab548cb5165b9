/*
 * Parses an XML string with a pull parser and sends each event of an element to a TagHandler
 * created by reflection. readElement builds a new parser on every call and goes through
 * readExpectedTag, which checks the root tag and the shape of the whole document. readChildren and
 * readText then work on that shared parser, so they rely on readElement having set it, and each
 * leaves it on the element's end tag.
 */
package com.obleno.obfuscated.xml

import com.obleno.obfuscated.vast.CreativeExtensionParser
import com.obleno.obfuscated.xml.XmlParseException.InvalidStructureException
import com.obleno.obfuscated.xml.XmlParseException.UnexpectedTagException
import com.obleno.obfuscated.xml.XmlParseException.UnexpectedValueException
import java.io.IOException
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

internal class XmlTagReader(rawXmlString: String) {

    /**
     * Line breaks are removed first, so text reported by the parser never contains them.
     */
    val xmlText: String = rawXmlString.replace("\n", "")

    /**
     * Set by readElement; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var parser: XmlPullParser

    @Throws(
        InvalidStructureException::class,
        UnexpectedTagException::class,
        UnexpectedValueException::class,
        IOException::class,
        IllegalAccessException::class,
        InstantiationException::class,
        XmlPullParserException::class
    )
    fun <T : TagHandler> readElement(
        classT: Class<T>,
        tagString: String
    ): T {

        CreativeExtensionParser.extractValues(xmlText)

        parser = XmlPullParserFactory.newInstance().newPullParser()

        xmlText.byteInputStream().use { inputStream ->
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            parser.setInput(inputStream, null)
            // Returning inside use closes the byte stream once the root element is fully read.
            return readExpectedTag(classT, tagString)
        }
    }

    @Throws(
        InvalidStructureException::class,
        UnexpectedValueException::class,
        IOException::class,
        IllegalAccessException::class,
        InstantiationException::class,
        XmlPullParserException::class
    )
    fun <T : TagHandler> readChildren(
        classT: Class<T>,
        route: String
    ): T {
        parser.require(XmlPullParser.START_TAG, null, null)
        // The handler class needs an accessible no-argument constructor, or newInstance throws the
        // declared IllegalAccessException or InstantiationException.
        val result = classT.newInstance()
        result.handleEvent(this, XmlEventType.START_TAG_EVENT, route)
        val expectedTag = parser.name
        // Ends only at an end tag named like the opening one. Handlers get the reader and may
        // advance the parser themselves, for example with readText. Reaching END_DOCUMENT first
        // throws InvalidStructureException.
        while (parser.eventType != XmlPullParser.END_TAG || parser.name != expectedTag) {
            when (parser.next()) {
                XmlPullParser.START_TAG -> result.handleEvent(
                    this,
                    XmlEventType.NEXT_TAG_EVENT,
                    route
                )
                XmlPullParser.END_TAG -> result.handleEvent(
                    this,
                    XmlEventType.END_TAG_EVENT,
                    route
                )
                XmlPullParser.TEXT -> result.handleEvent(
                    this,
                    XmlEventType.TEXT_TAG_EVENT,
                    route
                )
                else -> throw InvalidStructureException()
            }
        }
        return result
    }

    @Throws(InvalidStructureException::class, IOException::class, XmlPullParserException::class)
    fun readText(): String? {
        parser.require(XmlPullParser.START_TAG, null, null)
        var text: String? = null
        // Allows one text chunk and no child elements; an empty element such as <a></a> yields
        // null, otherwise the text is trimmed.
        while (parser.eventType != XmlPullParser.END_TAG) {
            when (parser.next()) {
                XmlPullParser.START_TAG -> throw InvalidStructureException()
                XmlPullParser.TEXT -> {
                    if (text == null) {
                        text = parser.text
                    } else {
                        throw InvalidStructureException()
                    }
                }
                XmlPullParser.END_TAG -> {
                }
                else -> throw InvalidStructureException()
            }
        }
        return text?.trim()
    }

    @Throws(
        InvalidStructureException::class,
        UnexpectedTagException::class,
        UnexpectedValueException::class,
        IOException::class,
        IllegalAccessException::class,
        InstantiationException::class,
        XmlPullParserException::class
    )
    fun <T : TagHandler> readExpectedTag(classT: Class<T>, tagName: String): T {
        parser.require(XmlPullParser.START_DOCUMENT, null, null)
        parser.next()
        parser.require(XmlPullParser.START_TAG, null, null)
        // After the root's children, the parser must sit on the root's end tag and then at end of
        // document, so content after the root fails.
        return if (parser.name == tagName) {
            val result = readChildren(classT, "")
            parser.require(XmlPullParser.END_TAG, null, null)
            parser.next()
            parser.require(XmlPullParser.END_DOCUMENT, null, null)
            result
        } else {
            throw UnexpectedTagException(
                "Unexpected tag <" + parser.name + "> found instead of <" + tagName + ">"
            )
        }
    }

    companion object {
        /**
         * For example, childPath("Ad", "InLine") gives "Ad -> InLine".
         */
        fun childPath(route: String, tag: String) = "$route -> $tag"
    }
}
