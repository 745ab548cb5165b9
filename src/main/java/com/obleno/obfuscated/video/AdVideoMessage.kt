package com.obleno.obfuscated.video

/**
 * value is used as Message.what on both sides of the connection. Renumbering an entry breaks
 * messages already understood by the other side. The client only handles 3, 4, 9, 10 and 11.
 */
internal enum class AdVideoMessage(val value: Int) {
    // Sends client service Messenger to the AdVideoService for Message reply
    MSG_SEND_CLIENT_MESSENGER(1),
    // Sends initialization request to AdVideoService
    MSG_INITIALIZE_REQUEST(2),
    // Sends initialization response to client from AdVideoService
    MSG_INITIALIZE_RESPONSE(3),
    // Sends clean up response to client from AdVideoService
    MSG_CLEAN_UP_RESPONSE(4),
    // Sends surface to AdVideoService
    MSG_SET_SURFACE_REQUEST(5),
    // Asks AdVideoService to clear the surface
    MSG_CLEAR_SURFACE_REQUEST(6),
    // Fires click tracking URLs request to AdVideoService
    MSG_FIRE_CLICK_TRACKINGS_REQUEST(7),
    // Sets the ad video state in AdVideoService
    MSG_SET_AD_VIDEO_STATE_REQUEST(8),
    // Sends video size changed to client from AdVideoService
    MSG_ON_VIDEO_SIZE_CHANGED_RESPONSE(9),
    // Sends video click through changed to client from AdVideoService
    MSG_ON_VIDEO_CLICK_THROUGH_CHANGED_RESPONSE(10),
    // Sends app state changed to client from AdVideoService
    MSG_ON_APP_STATE_CHANGED_RESPONSE(11);

    companion object
}
