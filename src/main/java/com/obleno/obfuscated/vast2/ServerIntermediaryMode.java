/*
 * Three intermediary modes, each carrying a fixed int code from 0 to 2 in declaration order.
 */
package com.obleno.obfuscated.vast2;

public enum ServerIntermediaryMode {
    CLIENT_WITHOUT_SERVER_INTERMEDIARY(0),
    SERVER_ON_BEHALF_OF_A_CLIENT(1),
    SERVER_ON_BEHALF_OF_ANOTHER_SERVER(2);
    
    public final int value;

    private ServerIntermediaryMode(int i) {
        this.value = i;
    }
}
