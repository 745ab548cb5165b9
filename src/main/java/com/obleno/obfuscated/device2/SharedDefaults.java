package com.obleno.obfuscated.device2;

/**
 * Two static slots, both null until assigned. longValue is boxed, so unboxing it while it is null
 * throws NullPointerException.
 */
public final class SharedDefaults {

    public static String stringValue;

    public static Long longValue;

    public static final SharedDefaults INSTANCE = new SharedDefaults();
}
