/*
 * Hosts one AdVideoModel for each video id and connects it to clients in other components through
 * Messenger IPC. Each bind intent carries the id, and onBind creates a model plus a Messenger
 * wrapping a ServiceHandler, whose binder goes back to the client. Requests arrive on the main
 * looper with the id in arg2 and are routed to that id's model. Model callbacks come back through
 * the Listener methods, which pack their values into a Bundle and send them to the reply messenger
 * registered for that id. A client must register its reply messenger before any response can reach
 * it.
 */
package com.ad.core.video.ipc

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Parcelable
import android.os.RemoteException
import android.view.Surface
import com.ad.core.video.AdVideoState
import com.ad.core.video.internal.AdVideoModelInterface
import com.obleno.obfuscated.advideo.AdVideoModel
import com.obleno.obfuscated.logging.Logger
import com.obleno.obfuscated.macros.stackTraceString
import com.obleno.obfuscated.video.AdVideoMessage
import java.lang.ref.WeakReference

internal class AdVideoService: Service(), AdVideoModelInterface.Listener{
    /**
     * All three maps are keyed by video id; binding again with the same id replaces the earlier
     * entries.
     */
    internal var incomingMessengerMap: MutableMap<Int, Messenger> = mutableMapOf()
    internal var outgoingMessengerMap: MutableMap<Int, Messenger> = mutableMapOf()
    internal var videoModelMap: MutableMap<Int, AdVideoModel> = mutableMapOf()

    override fun onCreate() {
        super.onCreate()
    }

    /**
     * Returns null, refusing the bind, when no id can be parsed from the intent's data; otherwise
     * each bind gets its own handler and messenger.
     */
    override fun onBind(intent: Intent): IBinder? {
        parseVideoId(intent)?.let { vid ->
            // create a messenger that sends a command targeted at our ServiceHandler
            val serviceHandler = ServiceHandler(this)
            val incomingMessenger = Messenger(serviceHandler)

            // create the model
            incomingMessengerMap[vid] = incomingMessenger
            videoModelMap[vid] = AdVideoModel(vid)
            videoModelMap[vid]?.setListener(this@AdVideoService)

            // initiate the communication (makes onServiceConnected callback)
            return incomingMessenger.binder
        }
        return null
    }

    /**
     * The system reuses the binder from the earlier onBind here, so only a fresh model is created
     * and registered as listener.
     */
    override fun onRebind(intent: Intent) {
        parseVideoId(intent)?.let { vid ->
            videoModelMap[vid] = AdVideoModel(vid)
            videoModelMap[vid]?.setListener(this@AdVideoService)
        }
    }

    override fun onUnbind(intent: Intent): Boolean {
        parseVideoId(intent)?.let { vid -> removeClient(vid) }
        // Returning true asks the system to call onRebind instead of onBind when a client binds
        // again with this intent after all clients have unbound.
        return true
    }

    override fun onDestroy() {
        incomingMessengerMap.clear()
        outgoingMessengerMap.clear()
        videoModelMap.clear()
        super.onDestroy()
    }

    // the video id follows the "content://" prefix of the bind intent's data
    private fun parseVideoId(intent: Intent): Int? {
        return intent.dataString?.takeIf { it.startsWith("content://") }
            ?.substring(10)
            ?.toIntOrNull()
    }

    private fun removeClient(vid: Int) {
        // The model is asked to clean up before its reply messenger and the model itself are
        // removed from the maps.
        videoModelMap[vid]?.cleanupModel()
        outgoingMessengerMap.remove(vid)
        videoModelMap.remove(vid)
    }

    /**
     * arg1 carries a small value for the client and arg2 is always 0; no id is needed because each
     * client has its own messenger. If no messenger is registered for vid, nothing is sent.
     */
    internal fun sendMessageToClient(vid: Int, msgType: AdVideoMessage, arg1: Int, data: Bundle?) {
        try {
            // construct message
            val msg = Message.obtain(null, msgType.value, arg1, 0).apply {
                data?.let { setData(it) }
            }
            // send message to client
            outgoingMessengerMap[vid]?.send(msg)
        } catch (e: RemoteException) {
            Logger.error(
                "AdVideoService",
                "sendMessageToClient: [$vid]: RemoteException while sending message to view: ${
                    e.stackTraceString()
                }"
            )
            // A RemoteException means the client side can no longer be reached, so its model and
            // reply messenger are dropped.
            removeClient(vid)
            e.printStackTrace()
        }
    }

    /**
     * Runs on the main looper and holds the service only weakly, so once the service is collected
     * every request is ignored.
     */
    class ServiceHandler(adVideoService: AdVideoService) : Handler(Looper.getMainLooper()) {
        private val serviceRef: WeakReference<AdVideoService> = WeakReference(adVideoService)

        override fun handleMessage(msg: Message) {
            // Clients put the video id in arg2; arg1 is read only for the ad video state.
            val vid = msg.arg2
            val service = serviceRef.get()
            when (msg.what) {
                AdVideoMessage.MSG_SEND_CLIENT_MESSENGER.value -> {
                    // replyTo becomes the outgoing messenger for this id; until it arrives,
                    // sendMessageToClient drops responses for the id.
                    service?.outgoingMessengerMap?.put(vid, msg.replyTo)
                }
                AdVideoMessage.MSG_INITIALIZE_REQUEST.value -> {
                    service?.videoModelMap?.get(vid)?.initializeModel()
                }
                // A message without a Surface under the "surface" key is ignored.
                AdVideoMessage.MSG_SET_SURFACE_REQUEST.value -> {
                    (msg.data.getParcelable<Parcelable>("surface") as? Surface)?.let { surface ->
                        service?.videoModelMap?.get(vid)?.setSurface(surface)
                    }
                }
                AdVideoMessage.MSG_CLEAR_SURFACE_REQUEST.value -> {
                    service?.videoModelMap?.get(vid)?.clearSurface()
                }
                AdVideoMessage.MSG_FIRE_CLICK_TRACKINGS_REQUEST.value -> {
                    service?.videoModelMap?.get(vid)?.fireClickTrackingUrls()
                }
                AdVideoMessage.MSG_SET_AD_VIDEO_STATE_REQUEST.value ->{
                    // An arg1 that maps to no state gives null, and the request is ignored.
                    val adVideoState = AdVideoState.toAdVideoState(msg.arg1)
                    if(adVideoState != null){
                        service?.videoModelMap?.get(vid)?.setAdVideoState(adVideoState)
                    }
                }
                else -> super.handleMessage(msg)
            }
        }
    }

    // <editor-fold desc="AdVideoModel Listener/Interface Methods">

    override fun onAppStateChanged(vid: Int, isInForeground: Boolean) {
        // The client receives the flag under the "isInForeground" key, and the size below under
        // "videoWidth" and "videoHeight".
        val bundle = Bundle().also {
            it.putBoolean("isInForeground", isInForeground)
        }
        sendMessageToClient(vid, AdVideoMessage.MSG_ON_APP_STATE_CHANGED_RESPONSE, 0, bundle)
    }

    override fun onInitializationFinished(vid: Int) {
        sendMessageToClient(vid, AdVideoMessage.MSG_INITIALIZE_RESPONSE, 0, null)
    }

    override fun onCleanupFinished(vid: Int) {
        sendMessageToClient(vid, AdVideoMessage.MSG_CLEAN_UP_RESPONSE, 0, null)
    }

    override fun onVideoSizeChanged(vid: Int, width: Int, height: Int) {
        val bundle = Bundle().also {
            it.putInt("videoWidth", width)
            it.putInt("videoHeight", height)
        }
        sendMessageToClient(vid, AdVideoMessage.MSG_ON_VIDEO_SIZE_CHANGED_RESPONSE, 0, bundle)
    }

    override fun onVideoClickThroughChanged(vid: Int, videoClickThrough: String?) {
        val bundle = Bundle().also {
            it.putString("videoClickThrough", videoClickThrough)
        }
        sendMessageToClient(vid, AdVideoMessage.MSG_ON_VIDEO_CLICK_THROUGH_CHANGED_RESPONSE, 0, bundle)
    }

    // </editor-fold>
}
