/*
 * Runs a bound service that reports its process's foreground state to a client over Messenger IPC.
 * Binding creates a ProcessIpcModel and registers the service as its listener. The client then
 * sends its reply Messenger and an initialize request, which starts lifecycle observation. Each
 * state change arrives in onUpdateProcessState and goes back as a status message. Unbinding,
 * destruction or a failed send tears the model down and forgets the client.
 */
package com.ad.core.multiprocess.ipc

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import com.ad.core.multiprocess.internal.ProcessIpcModel
import com.obleno.obfuscated.logging.Logger
import com.obleno.obfuscated.macros.stackTraceString
import com.obleno.obfuscated.ipc.MessageType
import com.obleno.obfuscated.lifecycle.ProcessStateTracker
import java.lang.ref.WeakReference

/**
 * Service that reports the foreground state of its process to a bound client through a [Messenger].
 */
internal class ProcessIpcService :
    Service(),
    ProcessStateTracker.ProcessStateListener {

    /**
     * Process ipc model for isForeground
     */
    internal var processIpcModel: ProcessIpcModel? = null

    /** Messenger for sending messages to client  */
    internal var outgoingMessenger: Messenger? = null


    /**
     * Holds the service only weakly, so a queued message does not keep a destroyed service alive;
     * once it is collected, both handled requests are ignored. The no-argument Handler uses the
     * looper of the thread that constructs it.
     */
    internal class IncomingHandler(processIpcService: ProcessIpcService) : Handler() {
        /**
         * Weak reference to the service.
         */
        private val serviceRef: WeakReference<ProcessIpcService> = WeakReference<ProcessIpcService>(processIpcService)

        override fun handleMessage(msg: Message) {
            Logger.debug("ProcessIpcService", "ServiceIncomingHandler:handleMessage: receiving msg what = ${msg.what} - ${MessageType.fromCode(msg.what)}, arg1 = ${msg.arg1}, arg2 = ${msg.arg2}, data = ${msg.data}, replyTo = ${msg.replyTo}")
            val service: ProcessIpcService? = serviceRef.get()
            when {
                msg.what == MessageType.MSG_SEND_CLIENT_MESSENGER.getCode() -> {
                    if (service != null) {
                        // The client should send this before MSG_INITIALIZE_REQUEST, because
                        // updates are silently dropped until outgoingMessenger is set.
                        service.outgoingMessenger = msg.replyTo
                    }
                }
                msg.what == MessageType.MSG_INITIALIZE_REQUEST.getCode() -> {
                    // Starts observing the process lifecycle; the model ignores repeated requests
                    service?.processIpcModel?.initialize()
                }
                else -> {
                    super.handleMessage(msg)
                }
            }
        }
    }

    internal var incomingMessenger: Messenger = Messenger(IncomingHandler(this))

    /**
     * Send message to client common method for all cases.
     */
    internal fun sendMessageToClient(msgType: MessageType, argInt: Int, bundle: Bundle?) {
        Logger.debug("ProcessIpcService", "sendMessageToClient: sending msgType = $msgType, argInt = $argInt, bundle = $bundle")
        try {
            val msg = Message.obtain(null, msgType.getCode(), argInt, 0)
            if (bundle != null) {
                msg.data = bundle
            }

            // Sends nothing while no client messenger is known, or after releaseResources() has
            // cleared it.
            outgoingMessenger?.send(msg)
        } catch (exception: RemoteException) {
            Logger.error("ProcessIpcService", "sendMessageToClient: RemoteException while sending message to view: " + exception.stackTraceString())
            // The client is unreachable, so observation stops and the messenger is dropped; no
            // further updates are sent until a rebind.
            releaseResources()
            exception.printStackTrace()
        }
    }

    override fun onUpdateProcessState(newForegroundState: Boolean) {
        // Example: going to the background calls this with false and sends
        // MSG_FOREGROUND_STATUS_RESPONSE with arg1 = 0, arg2 = 0 and no bundle.
        sendMessageToClient(MessageType.MSG_FOREGROUND_STATUS_RESPONSE, if (newForegroundState) 1 else 0, null)
    }

    private fun releaseResources() {
        processIpcModel?.cleanup()
        processIpcModel = null
        outgoingMessenger = null
    }

    override fun onBind(intent: Intent): IBinder {
        processIpcModel = ProcessIpcModel()
        processIpcModel?.apply {
            addProcessStateListener(this@ProcessIpcService)
        }

        return incomingMessenger.binder
    }

    override fun onCreate() {
        super.onCreate()
    }

    override fun onDestroy() {
        releaseResources()
        super.onDestroy()
    }

    override fun onRebind(intent: Intent) {
        // A fresh model is needed because onUnbind released the previous one; the client must
        // resend its messenger and initialize request before updates flow again.
        processIpcModel = ProcessIpcModel()
        processIpcModel?.apply {
            addProcessStateListener(this@ProcessIpcService)
        }
    }

    override fun onUnbind(intent: Intent): Boolean {
        releaseResources()

        // return true so onRebind will be called when the service is bound again
        return true
    }
}
