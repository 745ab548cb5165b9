/*
 * Holds two lookup tables that turn each Detector.DetectionId constant into a case number from 1
 * to 5, indexed by ordinal(), so an int switch can branch per detection kind. Both tables are
 * filled once in the static initializer with identical numbering: SHAKE 1, IN_APP_NOTIFICATION 2,
 * SPEECH 3, TAP_TAP 4, NONE 5.
 */
package com.obleno.obfuscated.switchmap;

import com.obleno.interactivead.internal.detection.Detector;

public final class DetectionIdSwitchMap {
    /**
     * One slot per constant; any constant not set below stays 0 and so falls outside every case
     * number.
     */
    public static final int[] $SwitchMap$com$obleno$interactivead$internal$detection$Detector$DetectionId = new int[Detector.DetectionId.values().length];
    public static final int[] $SwitchMap$com$obleno$interactivead$internal$detection$Detector$DetectionId$;

    static {
        $SwitchMap$com$obleno$interactivead$internal$detection$Detector$DetectionId[Detector.DetectionId.SHAKE.ordinal()] = 1;
        $SwitchMap$com$obleno$interactivead$internal$detection$Detector$DetectionId[Detector.DetectionId.IN_APP_NOTIFICATION.ordinal()] = 2;
        $SwitchMap$com$obleno$interactivead$internal$detection$Detector$DetectionId[Detector.DetectionId.SPEECH.ordinal()] = 3;
        $SwitchMap$com$obleno$interactivead$internal$detection$Detector$DetectionId[Detector.DetectionId.TAP_TAP.ordinal()] = 4;
        $SwitchMap$com$obleno$interactivead$internal$detection$Detector$DetectionId[Detector.DetectionId.NONE.ordinal()] = 5;
        // Created inside the static block because the final field has no initializer, and it gets
        // the same values as the first table.
        $SwitchMap$com$obleno$interactivead$internal$detection$Detector$DetectionId$ = new int[Detector.DetectionId.values().length];
        $SwitchMap$com$obleno$interactivead$internal$detection$Detector$DetectionId$[Detector.DetectionId.SHAKE.ordinal()] = 1;
        $SwitchMap$com$obleno$interactivead$internal$detection$Detector$DetectionId$[Detector.DetectionId.IN_APP_NOTIFICATION.ordinal()] = 2;
        $SwitchMap$com$obleno$interactivead$internal$detection$Detector$DetectionId$[Detector.DetectionId.SPEECH.ordinal()] = 3;
        $SwitchMap$com$obleno$interactivead$internal$detection$Detector$DetectionId$[Detector.DetectionId.TAP_TAP.ordinal()] = 4;
        $SwitchMap$com$obleno$interactivead$internal$detection$Detector$DetectionId$[Detector.DetectionId.NONE.ordinal()] = 5;
    }
}
