/*
 * Holds one shared slot for each of four detectors (shake, in-app notification, speech and
 * tap-tap) as public mutable static fields that stay null until some code assigns them and that
 * any caller can overwrite.
 */
package com.obleno.obfuscated.detection;

import com.obleno.obfuscated.interactive.InAppNotificationDetector;
import com.obleno.obfuscated.shake.ShakeDetectorAlgorithm;
import com.obleno.obfuscated.speech.SpeechDetector;
import com.obleno.obfuscated.taptap.TapTapDetector;

public final class ServiceRegistry {

    public static ShakeDetectorAlgorithm shakeDetector;

    public static InAppNotificationDetector inAppNotificationDetector;

    public static SpeechDetector speechDetector;

    public static TapTapDetector tapTapDetector;

    public static final ServiceRegistry INSTANCE = new ServiceRegistry();
}
