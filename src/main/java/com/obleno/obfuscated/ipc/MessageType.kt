/*
 * Gives each message exchanged with the IPC service a numeric code, and fromCode maps a received
 * code back to its type, returning null when the code is unknown.
 */
package com.obleno.obfuscated.ipc

internal enum class MessageType(code: Int) {
    MSG_SEND_CLIENT_MESSENGER(1), MSG_INITIALIZE_REQUEST(2), MSG_FOREGROUND_STATUS_RESPONSE(3);

    private val code: Int

    init {
        this.code = code
    }

    fun getCode(): Int {
        return code
    }

    companion object {
        fun fromCode(code: Int): MessageType? {
            for (msgType in MessageType.values()) {
                if (msgType.getCode() == code) {
                    return msgType
                }
            }
            return null
        }
    }
}
