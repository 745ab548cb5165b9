package com.obleno.obfuscated.video

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.view.Surface
import com.ad.core.video.AdVideoState
import com.ad.core.video.internal.AdVideoModelInterface
import com.ad.core.video.ipc.AdVideoService
import com.obleno.obfuscated.logging.Logger
import com.obleno.obfuscated.macros.stackTraceString
import java.lang.ref.WeakReference

// The client binds to the AdVideoService, passes it a surface and requests, and forwards
// the responses of the AdVideoService to its listener
internal class AdVideoClient constructor(appContext: Context, videoViewId: Int) : AdVideoModelInterface {

    companion object Defaults

    // The context provided in order to bind to service
    private val context: Context = appContext
    // The video view id sent along with each message to the AdVideoService
    private val videoViewId: Int = videoViewId

    // The Android Service Messenger used in order to send messages to the connected AdVideoService
    private var serviceMessenger: Messenger? = null
    // Callbacks for video model events
    private var listenerRef: WeakReference<AdVideoModelInterface.Listener>? = null
    // Whether the client is bound to the AdVideoService
    private var bound = false
    // Whether bindService registered the connection, which stays registered until unbindService
    private var registered = false

    // Defines callbacks for service binding, passed to bindService() in initializeModel()
    private val serviceConnection = object : ServiceConnection {

        // A null binder leaves the client unbound. bound is set before sending because sendMessage
        // drops everything while unbound. The reply messenger is registered first so the service
        // can answer the initialization request.
        override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
            // Pass server messenger in order for client to send messages to the AdVideoService
            service?.let {
                serviceMessenger = Messenger(it)
                bound = true
                // Create and send a message for client service messenger registration
                sendMessage(AdVideoMessage.MSG_SEND_CLIENT_MESSENGER, setReplyMessenger = true)
                // Send initialization request to AdVideoService
                sendMessage(AdVideoMessage.MSG_INITIALIZE_REQUEST)
            }
        }

        // Only resets local state. No unbindService is called here, so later sends are dropped
        // until onServiceConnected runs again.
        override fun onServiceDisconnected(className: ComponentName?) {
            serviceMessenger = null
            bound = false
        }
    }

    // Messenger for client service to receive the AdVideoService responses
    private val replyMessenger: Messenger = Messenger(IncomingHandler(WeakReference(this)))

    // Handles the AdVideoService responses on the main looper
    class IncomingHandler internal constructor(private val clientRef: WeakReference<AdVideoClient>) : Handler(Looper.getMainLooper()) {
        // The handler holds the client weakly, so the service-held messenger does not keep the
        // client alive. Once the client is collected, videoViewId falls back to -1 and every
        // listener call is skipped.
        override fun handleMessage(msg: Message) {
            val videoViewId = clientRef.get()?.videoViewId ?: -1

            when (msg.what) {
                AdVideoMessage.MSG_INITIALIZE_RESPONSE.value -> {
                    // AdVideoService finished initialization; notify the listener
                    clientRef.get()?.listenerRef?.get()?.onInitializationFinished(videoViewId)
                }
                AdVideoMessage.MSG_CLEAN_UP_RESPONSE.value -> {
                    // AdVideoService finished cleanup; notify the listener
                    clientRef.get()?.listenerRef?.get()?.onCleanupFinished(videoViewId)
                }
                AdVideoMessage.MSG_ON_VIDEO_SIZE_CHANGED_RESPONSE.value -> {
                    // Missing size keys read as 0.
                    msg.data.getInt("videoWidth", 0).let {
                        msg.data.getInt("videoHeight", 0).let { videoHeight ->
                            clientRef.get()?.listenerRef?.get()?.onVideoSizeChanged(videoViewId, it, videoHeight)
                        }
                    }
                }
                AdVideoMessage.MSG_ON_VIDEO_CLICK_THROUGH_CHANGED_RESPONSE.value -> {
                    // A missing key yields null, which is passed to the listener unchanged.
                    msg.data.getString("videoClickThrough").let {
                        clientRef.get()?.listenerRef?.get()?.onVideoClickThroughChanged(videoViewId, it)
                    }
                }
                AdVideoMessage.MSG_ON_APP_STATE_CHANGED_RESPONSE.value -> {
                    // A missing key reads as false, which is reported as background.
                    msg.data.getBoolean("isInForeground").let {
                        clientRef.get()?.listenerRef?.get()?.onAppStateChanged(videoViewId, it)
                    }
                }
                else -> super.handleMessage(msg)
            }
        }
    }

    /**
     * Every message carries videoViewId in arg2. arg1 carries request values such as the video
     * state. Calls made while unbound, including before onServiceConnected, are silently dropped.
     */
    private fun sendMessage(msgType: AdVideoMessage, arg1: Int = 0, data: Bundle? = null, setReplyMessenger: Boolean = false) {
        if (!bound) {
            return
        }

        // Create and send a message with the provided properties to the AdVideoService
        try {
            Message.obtain(null, msgType.value, arg1, videoViewId)
                .also { msg ->
                    data?.let { msg.data = it }
                    // Only the registration message carries replyTo. Other requests rely on the
                    // messenger already registered.
                    if (setReplyMessenger)
                        msg.replyTo = replyMessenger
                    serviceMessenger?.send(msg)
                }
        } catch (e: RemoteException) {
            // Sending to the AdVideoService failed; clean up the connection
            Logger.error("AdVideoClient", "sendMessageToAdVideoService: [$videoViewId] sending message to ad video service failed! Exception = ${e.stackTraceString()}")
            // A failed send unbinds, so all later requests are dropped until initializeModel binds
            // again.
            cleanupModel()
        }
    }

    // Cleans up messenger link and unbinds from the AdVideoService
    override fun cleanupModel() {
        // The registered check keeps unbindService from being called twice for the same connection,
        // and unbinds it also before the service connects and after it disconnects.
        if (registered) {
            context.unbindService(serviceConnection)
            serviceMessenger = null
            bound = false
            registered = false
        }
    }

    // Binds to the AdVideoService
    override fun initializeModel() {
        // The content URI carries the video view id, so that bindings for different videos can be told apart
        val adVideoServiceIntent = Intent(context, AdVideoService::class.java)
        try {
            adVideoServiceIntent.data = Uri.parse("content://$videoViewId")
            // A binding failure is only logged, and the listener is never told about it.
            context.bindService(adVideoServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE)
            registered = true
        } catch (e: Exception) {
            Logger.debug("AdVideoClient", "Unable to bind to AdVideoService: exception = ${e.stackTraceString()}")
        }
    }

    // Asks the AdVideoService to clear the surface
    override fun clearSurface() {
        sendMessage(AdVideoMessage.MSG_CLEAR_SURFACE_REQUEST)
    }

    // Fires click tracking URLs request to AdVideoService
    override fun fireClickTrackingUrls() {
        // Send request to AdVideoService to fire click tracking URLs
        sendMessage(AdVideoMessage.MSG_FIRE_CLICK_TRACKINGS_REQUEST)
    }

    // Sets the ad video state in the AdVideoService
    override fun setAdVideoState(state: AdVideoState) {
        // Send request to AdVideoService to set the provided state
        sendMessage(AdVideoMessage.MSG_SET_AD_VIDEO_STATE_REQUEST, state.rawValue)
    }

    override fun setListener(listener: AdVideoModelInterface.Listener?) {
        // Kept weakly, so the caller must hold the listener elsewhere or callbacks stop arriving.
        listenerRef = if (listener == null) null else WeakReference(listener)
    }

    // Passes the surface to the AdVideoService for rendering
    override fun setSurface(surface: Surface) {
        with(Bundle()) {
            // The key "surface" must match the key the AdVideoService reads from the bundle.
            putParcelable("surface", surface)
            sendMessage(AdVideoMessage.MSG_SET_SURFACE_REQUEST, data = this)
        }
    }
}
