package com.obleno.obfuscated.device2;

/**
 * Two static slots, both null until assigned. sessionTimestamp is boxed, so unboxing it while it is null
 * throws NullPointerException.
 */
public final class SharedDefaults {

    public static String sessionId;

    public static Long sessionTimestamp;

    public static final SharedDefaults INSTANCE = new SharedDefaults();
}
