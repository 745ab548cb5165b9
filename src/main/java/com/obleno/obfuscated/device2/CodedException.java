/*
 * An Exception that carries an int code beside its message, with getMessage returning the message
 * given to the constructor.
 */
package com.obleno.obfuscated.device2;

public final class CodedException extends Exception {
    public final String message;
    public final int code;

    public CodedException(String message, int code) {
        super(message);
        this.message = message;
        this.code = code;
    }

    @Override
    public String getMessage() {
        return this.message;
    }
}
