/*
 * Talks to AdCompanionService over Messenger IPC on behalf of one companion id. initialize binds
 * to the service. Once connected, the client messenger is sent with replyTo and an initialize
 * request follows; every later request goes through sendMessage, which drops messages while
 * unbound. Replies land on CompanionHandler, which turns initialize and new-data responses into
 * calls on the weakly held listener. A RemoteException while sending triggers cleanup, which
 * unbinds and resets the flags.
 */
package com.obleno.obfuscated.companionclient

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import com.ad.core.companion.CompanionResourceType
import com.ad.core.companion.internal.AdCompanionModelInterface
import com.ad.core.companion.ipc.AdCompanionService
import com.obleno.obfuscated.logging.Logger
import com.obleno.obfuscated.macros.stackTraceString
import java.lang.ref.WeakReference

internal class CompanionClient(
    private val appContext: Context,
    private val companionId: Int
) : AdCompanionModelInterface {
    private var listenerRef: WeakReference<AdCompanionModelInterface.Listener>? = null

    /**
     * True only between a successful connect and a disconnect or cleanup; sendMessage silently
     * drops every message while it is false.
     */
    private var isBound: Boolean = false
    /** Set once bindService has registered the connection, which stays registered until unbindService. */
    private var isRegistered: Boolean = false
    private var serviceMessenger: Messenger? = null
    /**
     * The handler holds the client only weakly, so queued replies do not keep the client alive.
     */
    private val replyMessenger = Messenger(CompanionHandler(WeakReference(this)))
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
            // With a null binder nothing is marked bound, so every later request keeps being
            // dropped.
            if (service == null) {
                return
            }
            serviceMessenger = Messenger(service)
            // Set before the two sends below, which would otherwise return immediately; the
            // messenger message is the only one in this class sent with replyTo.
            isBound = true
            sendMessage(MessageType.MSG_SEND_CLIENT_MESSENGER, 0, null, true)
            sendMessage(MessageType.MSG_INITIALIZE_REQUEST, 0, null, false)
        }

        // isRegistered is left true because the connection stays registered until unbindService,
        // so cleanup still unbinds.
        override fun onServiceDisconnected(className: ComponentName?) {
            serviceMessenger = null
            isBound = false
        }
    }

    override fun setListener(listener: AdCompanionModelInterface.Listener?) {
        listenerRef = listener?.let { WeakReference(it) }
    }

    override fun register() {
        sendMessage(MessageType.MSG_REGISTER_REQUEST, 0, null, false)
    }

    override fun unregister() {
        sendMessage(MessageType.MSG_UNREGISTER_REQUEST, 0, null, false)
    }

    override fun initialize() {
        val intent = Intent(appContext, AdCompanionService::class.java)
        try {
            intent.data = Uri.parse("content://$companionId")
            appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)
            isRegistered = true
        } catch (e: Exception) {
            // If binding throws, isRegistered stays false and cleanup does nothing.
            Logger.debug("AdCompanionClient", "Unable to bind to AdCompanionService: exception = ${e.stackTraceString()}")
        }
    }

    override fun cleanup() {
        // unbindService throws if the connection is not registered. It is registered from
        // bindService on, also before the service connects and after it disconnects.
        if (isRegistered) {
            appContext.unbindService(connection)
            // Resetting all flags makes a repeated cleanup, such as the one in sendMessage's error
            // path, a no-op.
            serviceMessenger = null
            isBound = false
            isRegistered = false
        }
    }

    override fun checkForNewData() {
        sendMessage(MessageType.MSG_CHECK_FOR_NEW_DATA_REQUEST, 0, null, false)
    }

    override fun fireCompanionClickTrackingUrls() {
        sendMessage(MessageType.MSG_FIRE_CLICK_TRACKINGS_REQUEST, 0, null, false)
    }

    override fun fireCreatedViewTrackingUrls() {
        sendMessage(MessageType.MSG_FIRE_CREATED_VIEW_TRACKINGS_REQUEST, 0, null, false)
    }

    override fun onContentFailedToLoad(errorCode: Int?, errorDescription: String?) {
        val params = Bundle()
        // A null errorCode is left out of the bundle, while errorDescription is put even when
        // null.
        if (errorCode != null) {
            params.putInt("errorCode", errorCode)
        }
        params.putString("errorDescription", errorDescription)
        sendMessage(MessageType.MSG_ON_CONTENT_FAILURE_TO_LOAD, 0, params, false)
    }

    /**
     * The no-argument Handler uses the Looper of the thread that creates the client, so that
     * thread needs one.
     */
    private class CompanionHandler(val clientRef: WeakReference<CompanionClient>) : Handler() {
        override fun handleMessage(msg: Message) {
            // -1 stands for a collected client; in that case the listener lookups below are also
            // null and nothing is called.
            val compId = clientRef.get()?.companionId ?: -1
            when {
                msg.what == MessageType.MSG_INITIALIZE_RESPONSE.code -> clientRef.get()?.listenerRef?.get()?.onInitializationFinished(compId)
                msg.what == MessageType.MSG_CHECK_FOR_NEW_DATA_RESPONSE.code -> {
                    val shouldUpdate = msg.data.getBoolean("shouldUpdate")
                    val companionResource = msg.data.getString("companionResource")
                    val companionResourceType = CompanionResourceType.fromRawValue(msg.data.getInt("companionResourceType"))
                    val companionClickThrough = msg.data.getString("companionClickThrough")
                    // -1 marks a missing size: a missing key or a sent -1 becomes null, while 300
                    // stays 300.
                    val companionWidth = msg.data.getInt("companionWidth", -1).let {
                        if (it == -1) {
                            null
                        } else {
                            it
                        }
                    }
                    val companionHeight = msg.data.getInt("companionHeight", -1).let {
                        if (it == -1) {
                            null
                        } else {
                            it
                        }
                    }
                    clientRef.get()?.listenerRef?.get()?.onUpdate(
                        companionId = compId,
                        shouldUpdate = shouldUpdate,
                        companionResource = companionResource,
                        companionResourceType = companionResourceType,
                        companionClickThrough = companionClickThrough,
                        companionWidth = companionWidth,
                        companionHeight = companionHeight)
                }
                else -> super.handleMessage(msg)
            }
        }

    }

    /**
     * The message carries msgType.code as what, the what argument as arg1 and companionId as arg2;
     * every caller here passes 0 for arg1.
     */
    fun sendMessage(msgType: MessageType, what: Int, bundle: Bundle?, sendReply: Boolean) {
        if (!isBound) {
            return
        }
        try {
            val message = Message.obtain(null, msgType.code, what, companionId)
            when {
                bundle != null -> message.data = bundle
            }

            if (sendReply) {
                message.replyTo = replyMessenger
            }
            serviceMessenger?.send(message)
        } catch (exception: RemoteException) {
            Logger.error("AdCompanionClient", "sendMessageToAdCompanionService: [$companionId] sending message to ad companion service" +
                    " failed! Exception = ${exception.stackTraceString()}")
            // Unbinds after a failed send, so later messages are dropped until initialize binds
            // again.
            cleanup()
        }
    }

    companion object
}
