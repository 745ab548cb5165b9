/*
 * Declares four XML event kinds, whose declaration order sets ordinals 0 through 3.
 */
package com.obleno.obfuscated.xml;

public enum XmlEventType {
    START_TAG_EVENT,
    NEXT_TAG_EVENT,
    TEXT_TAG_EVENT,
    END_TAG_EVENT
}
