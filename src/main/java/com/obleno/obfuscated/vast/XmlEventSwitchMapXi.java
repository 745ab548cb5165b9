/*
 * Maps XmlEventType constants by ordinal to the case numbers 1 to 4, in declaration order, and
 * fills the table once when the class initializes.
 */
package com.obleno.obfuscated.vast;

import com.obleno.obfuscated.xml.XmlEventType;

public final class XmlEventSwitchMapXi {
    public static final int[] $SwitchMap$com$obleno$obfuscated$xml$XmlEventType;

    static {
        // Example: START_TAG_EVENT has ordinal 0 and reads 1, and END_TAG_EVENT, with ordinal 3,
        // reads 4.
        int[] map = new int[XmlEventType.values().length];
        $SwitchMap$com$obleno$obfuscated$xml$XmlEventType = map;
        map[XmlEventType.START_TAG_EVENT.ordinal()] = 1;
        $SwitchMap$com$obleno$obfuscated$xml$XmlEventType[XmlEventType.NEXT_TAG_EVENT.ordinal()] = 2;
        $SwitchMap$com$obleno$obfuscated$xml$XmlEventType[XmlEventType.TEXT_TAG_EVENT.ordinal()] = 3;
        $SwitchMap$com$obleno$obfuscated$xml$XmlEventType[XmlEventType.END_TAG_EVENT.ordinal()] = 4;
    }
}
