package com.obleno.obfuscated.omsdk2;

import com.iab.omid.library.obleno.adsession.CreativeType;

/**
 * AUDIO maps to 1 and VIDEO to 2. Any other CreativeType constant reads 0.
 */
public final class MediaTypeSwitchMap {
    public static final int[] $SwitchMap$com$obleno$obfuscated$i1$f;

    static {
        int[] map = new int[CreativeType.values().length];
        $SwitchMap$com$obleno$obfuscated$i1$f = map;
        map[CreativeType.AUDIO.ordinal()] = 1;
        $SwitchMap$com$obleno$obfuscated$i1$f[CreativeType.VIDEO.ordinal()] = 2;
    }
}
