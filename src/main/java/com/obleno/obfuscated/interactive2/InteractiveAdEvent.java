/*
 * Defines the fixed set of interactive ad events, each carrying the string label it is known by
 * outside the enum.
 */
package com.obleno.obfuscated.interactive2;

public enum InteractiveAdEvent {
    DETECTED("detected"),
    NOT_DETECTED("notDetected"),
    ERROR("error"),
    NO_SPEECH("noSpeech"),
    DISPLAYED("displayed"),
    DISMISSED("dismissed"),
    BUTTON1("button1"),
    BUTTON2("button2"),
    BUTTON3("button3"),
    BUTTON4("button4"),
    BUTTON5("button5"),
    BUTTON6("button6"),
    BUTTON7("button7"),
    BUTTON8("button8"),
    BUTTON9("button9"),
    BUTTON10("button10"),
    DIALED("dialed"),
    STARTED("started"),
    STOPPED("stopped"),
    FALLBACK("fallback"),
    DOWNLOADED("downloaded"),
    FAILED("failed"),
    PRESENTED("presented"),
    CANCELLED("cancelled"),
    SENT("sent"),
    SAVED("saved"),
    ADDED("added"),
    GRANTED("granted"),
    DENIED("denied"),
    SEND_TO_SETTINGS("sendToSettings"),
    SKIP("skip"),
    EXTENDED("extended"),
    STARTED_IOS("started_ios"),
    DETECTED_IOS("detected_ios");
    
    /**
     * Set once by the constructor; the labels do not follow one rule, since SEND_TO_SETTINGS maps
     * to "sendToSettings" while STARTED_IOS keeps its underscore as "started_ios", so a label
     * cannot be derived from name().
     */
    public final String label;

    InteractiveAdEvent(String str) {
        this.label = str;
    }
}
