/*
 * Maps three InteractivityEvent constants to case numbers 1 to 3 in a public static array filled
 * once at class initialization.
 */
package com.obleno.obfuscated.interactivity;

import com.obleno.interactivead.InteractivityEvent;

// Maps InteractivityEvent ordinals to switch case indices.
public final class InteractivityEventSwitchMap {
    /**
     * The array is indexed by ordinal(), and any other InteractivityEvent constant reads 0.
     */
    public static final int[] $SwitchMap$com$obleno$interactivead$InteractivityEvent = new int[InteractivityEvent.values().length];

    static {
        $SwitchMap$com$obleno$interactivead$InteractivityEvent[InteractivityEvent.AD_WILL_BE_SKIPPED.ordinal()] = 1;
        $SwitchMap$com$obleno$interactivead$InteractivityEvent[InteractivityEvent.SKIP_AD.ordinal()] = 2;
        $SwitchMap$com$obleno$interactivead$InteractivityEvent[InteractivityEvent.EXTEND_AD.ordinal()] = 3;
    }
}
