/*
 * Integer codes shared with AdCompanionService: CompanionClient sends the request codes as
 * Message.what and matches incoming replies against the two response codes, 3 and 10.
 */
package com.obleno.obfuscated.companionclient

internal enum class MessageType(val code: Int) {
    MSG_SEND_CLIENT_MESSENGER(1),
    MSG_INITIALIZE_REQUEST(2),
    MSG_INITIALIZE_RESPONSE(3),
    MSG_REGISTER_REQUEST(4),
    MSG_UNREGISTER_REQUEST(5),
    MSG_FIRE_CREATED_VIEW_TRACKINGS_REQUEST(6),
    MSG_FIRE_CLICK_TRACKINGS_REQUEST(7),
    MSG_ON_CONTENT_FAILURE_TO_LOAD(8),
    MSG_CHECK_FOR_NEW_DATA_REQUEST(9),
    MSG_CHECK_FOR_NEW_DATA_RESPONSE(10);

    companion object
}
