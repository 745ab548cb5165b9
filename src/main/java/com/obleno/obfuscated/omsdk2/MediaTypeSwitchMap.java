/*
 * Maps CreativeType constants by ordinal: AUDIO reads 1, VIDEO reads 2, and any other creative
 * type reads the default 0.
 */
package com.obleno.obfuscated.omsdk2;

import com.iab.omid.library.obleno.adsession.CreativeType;

public final class MediaTypeSwitchMap {
    public static final int[] $SwitchMap$com$iab$omid$library$obleno$adsession$CreativeType;

    static {
        // The local and the final field refer to the same array, so writes through either one fill
        // one table.
        int[] map = new int[CreativeType.values().length];
        $SwitchMap$com$iab$omid$library$obleno$adsession$CreativeType = map;
        map[CreativeType.AUDIO.ordinal()] = 1;
        $SwitchMap$com$iab$omid$library$obleno$adsession$CreativeType[CreativeType.VIDEO.ordinal()] = 2;
    }
}
