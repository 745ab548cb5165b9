/*
 * Bound service that hosts one CompanionModel per companion id and talks to clients over Messenger
 * IPC. Requests reach ServiceHandler with the id in arg2 and go to that id's model. The service is
 * every model's listener and turns its callbacks into response messages. Responses go out through
 * the client's reply Messenger, which the client must first send with MSG_SEND_CLIENT_MESSENGER.
 */
package com.ad.core.companion.ipc

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import com.ad.core.companion.CompanionResourceType
import com.ad.core.companion.internal.AdCompanionModelInterface
import com.obleno.obfuscated.companion.CompanionModel
import com.obleno.obfuscated.macros.stackTraceString
import com.obleno.obfuscated.logging.Logger
import com.obleno.obfuscated.companionclient.MessageType
import java.lang.ref.WeakReference

internal class AdCompanionService : Service(), AdCompanionModelInterface.Listener {

    /**
     * Only onBind writes entries here; removeCompanion leaves them in place, and only onDestroy
     * clears them.
     */
    internal var incomingMessengerMap: MutableMap<Int, Messenger> = mutableMapOf()
    /**
     * Filled by MSG_SEND_CLIENT_MESSENGER; an id without an entry here gets no responses.
     */
    internal var outgoingMessengerMap: MutableMap<Int, Messenger> = mutableMapOf()
    internal var companionModelMap: MutableMap<Int, CompanionModel> = mutableMapOf()

    override fun onCreate() {
        super.onCreate()
    }

    override fun onDestroy() {
        incomingMessengerMap.clear()
        outgoingMessengerMap.clear()
        companionModelMap.clear()
        super.onDestroy()
    }

    /**
     * Android caches the returned binder per intent, data included, so putting the id in the data
     * URI gives each companion its own handler and model. If the id is missing or malformed, this
     * returns null and the client gets no binder.
     */
    override fun onBind(intent: Intent): IBinder? {
        val companionId = intent.parseCompanionId() ?: return null
        val handler = ServiceHandler(this)
        val messenger = Messenger(handler)
        incomingMessengerMap[companionId] = messenger
        companionModelMap[companionId] = CompanionModel(companionId).apply {
            setListener(this@AdCompanionService)
        }
        return messenger.binder
    }

    /**
     * Called for a new bind after onUnbind returned true. That unbind removed the model, so a
     * fresh one is built here while the earlier binder is reused.
     */
    override fun onRebind(intent: Intent) {
        val companionId = intent.parseCompanionId() ?: return
        companionModelMap[companionId] = CompanionModel(companionId).apply {
            setListener(this@AdCompanionService)
        }
    }

    /**
     * Returning true makes Android call onRebind rather than onBind when this intent is bound
     * again.
     */
    override fun onUnbind(intent: Intent): Boolean {
        intent.parseCompanionId()?.let { removeCompanion(it) }
        return true
    }

    override fun onInitializationFinished(companionId: Int) {
        sendMessageToClient(companionId, MessageType.MSG_INITIALIZE_RESPONSE, 0, null)
    }

    override fun onUpdate(
        companionId: Int,
        shouldUpdate: Boolean,
        companionResource: String?,
        companionResourceType: CompanionResourceType?,
        companionClickThrough: String?,
        companionWidth: Int?,
        companionHeight: Int?
    ) {
        // Bundle has no nullable int, so absent values go out as -1; a real -1 would read the same
        // as an absent value.
        val bundle = Bundle().apply {
            putBoolean("shouldUpdate", shouldUpdate)
            putString("companionResource", companionResource)
            putInt("companionResourceType", companionResourceType?.rawValue ?: -1)
            putString("companionClickThrough", companionClickThrough)
            putInt("companionWidth", companionWidth ?: -1)
            putInt("companionHeight", companionHeight ?: -1)
        }
        sendMessageToClient(companionId, MessageType.MSG_CHECK_FOR_NEW_DATA_RESPONSE, 0, bundle)
    }

    internal fun sendMessageToClient(
        companionId: Int,
        msgType: MessageType,
        arg1: Int,
        bundle: Bundle?
    ) {
        try {
            val message = Message.obtain(null, msgType.code, arg1, 0)
            bundle?.let { message.data = it }
            // If no reply Messenger is stored for the id, nothing is sent and the message is lost.
            outgoingMessengerMap[companionId]?.send(message)
        } catch (e: RemoteException) {
            Logger.error("AdCompanionService", "sendMessageToClient: [$companionId]: RemoteException while sending message to view: ${e.stackTraceString()}")
            // A failed send is treated as the client being gone: its model is cleaned up and its
            // reply Messenger dropped.
            removeCompanion(companionId)
            e.printStackTrace()
        }
    }

    /**
     * The service is held weakly so that the handler, reachable through the Messenger's binder,
     * does not keep it alive. Once the service is collected, every message is ignored.
     */
    class ServiceHandler(service: AdCompanionService) : Handler() {

        private val serviceRef = WeakReference(service)

        override fun handleMessage(msg: Message) {
            val service = serviceRef.get()

            // Stores the client's reply messenger so the service can send messages back
            if (msg.what == MessageType.MSG_SEND_CLIENT_MESSENGER.code) {
                service?.outgoingMessengerMap?.put(
                    msg.arg2,
                    msg.replyTo
                )
                return
            }

            // If the id has no model, for example after removeCompanion, each branch does nothing.
            when (msg.what) {
                MessageType.MSG_INITIALIZE_REQUEST.code -> {
                    service?.companionModelMap?.get(msg.arg2)?.initialize()
                }

                MessageType.MSG_REGISTER_REQUEST.code -> {
                    service?.companionModelMap?.get(msg.arg2)?.register()
                }

                MessageType.MSG_UNREGISTER_REQUEST.code -> {
                    service?.companionModelMap?.get(msg.arg2)?.unregister()
                }

                MessageType.MSG_FIRE_CREATED_VIEW_TRACKINGS_REQUEST.code -> {
                    service?.companionModelMap?.get(msg.arg2)?.fireCreatedViewTrackingUrls()
                }

                MessageType.MSG_FIRE_CLICK_TRACKINGS_REQUEST.code -> {
                    service?.companionModelMap?.get(msg.arg2)?.fireCompanionClickTrackingUrls()
                }

                MessageType.MSG_ON_CONTENT_FAILURE_TO_LOAD.code -> {
                    // -1 is the default for a missing key, so an absent errorCode and an explicit
                    // -1 both become null, while a code such as 402 passes through unchanged.
                    val errorCode = msg.data.getInt("errorCode", -1).let {
                        if (it == -1) {
                            null
                        } else {
                            it
                        }
                    }
                    val errorDescription = msg.data.getString("errorDescription")
                    service?.companionModelMap?.get(msg.arg2)?.onContentFailedToLoad(errorCode, errorDescription)
                }

                MessageType.MSG_CHECK_FOR_NEW_DATA_REQUEST.code -> {
                    service?.companionModelMap?.get(msg.arg2)?.checkForNewData()
                }

                else -> super.handleMessage(msg)
            }
        }
    }

    /**
     * cleanup() runs while the model is still mapped. Dropping the reply Messenger makes later
     * sends for this id do nothing.
     */
    private fun removeCompanion(companionId: Int) {
        companionModelMap[companionId]?.cleanup()
        outgoingMessengerMap.remove(companionId)
        companionModelMap.remove(companionId)
    }

    private fun Intent.parseCompanionId(): Int? =
        this.dataString?.takeIf {
            it.startsWith("content://")
        }?.let {
            this.dataString?.substring(10)?.toIntOrNull()
        }
}
