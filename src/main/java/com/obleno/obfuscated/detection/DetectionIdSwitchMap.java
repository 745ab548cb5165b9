/*
 * Turns each of four Detector.DetectionId constants into a case number from 1 to 4, in a public
 * static array filled once during class initialization.
 */
package com.obleno.obfuscated.detection;

import com.obleno.interactivead.internal.detection.Detector;

// Maps Detector.DetectionId ordinals to switch case indices.
public final class DetectionIdSwitchMap {
    /**
     * The array is indexed by ordinal(). For example, TAP_TAP reads 4 whatever its ordinal is, and
     * any constant not listed reads 0.
     */
    public static final int[] $SwitchMap$com$obleno$interactivead$internal$detection$Detector$DetectionId = new int[Detector.DetectionId.values().length];

    static {
        $SwitchMap$com$obleno$interactivead$internal$detection$Detector$DetectionId[Detector.DetectionId.SHAKE.ordinal()] = 1;
        $SwitchMap$com$obleno$interactivead$internal$detection$Detector$DetectionId[Detector.DetectionId.IN_APP_NOTIFICATION.ordinal()] = 2;
        $SwitchMap$com$obleno$interactivead$internal$detection$Detector$DetectionId[Detector.DetectionId.SPEECH.ordinal()] = 3;
        $SwitchMap$com$obleno$interactivead$internal$detection$Detector$DetectionId[Detector.DetectionId.TAP_TAP.ordinal()] = 4;
    }
}
