/*
 * Groups the failures XmlTagReader throws: broken structure, a wrong root tag, and an unexpected
 * value for a tag.
 */
package com.obleno.obfuscated.xml

sealed class XmlParseException : Exception {

    constructor()

    constructor(message: String) : super(message)

    class InvalidStructureException : XmlParseException()

    class UnexpectedTagException(message: String) : XmlParseException(message)

    class UnexpectedValueException(unexpectedTagValue: String, tag: String) :
        XmlParseException("Unexpected value $unexpectedTagValue for <$tag> tag")
}
