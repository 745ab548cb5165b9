/*
 * Tracks whether the app process is in the foreground by binding to ProcessIpcService and
 * exchanging Messenger messages with it. Once connected, the client first hands the service its
 * reply messenger and then sends an initialize request. Foreground status replies arrive on
 * ClientIncomingHandler, which stores the flag that isActive returns and notifies every live
 * listener. Listeners are held weakly and pruned whenever one is added or removed. A disconnect
 * while initialized schedules a rebind, and cleanup unbinds.
 */
package com.obleno.obfuscated.ipc

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import com.ad.core.multiprocess.ipc.ProcessIpcService
import com.obleno.obfuscated.lifecycle.ProcessStateTracker
import com.obleno.obfuscated.logging.Logger
import com.obleno.obfuscated.macros.stackTraceString
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

internal class ProcessIpcClient(appContext: Context) : ProcessStateTracker {
    private val context: Context
    /**
     * Weak references keep registered listeners collectable; CopyOnWriteArrayList lets entries be
     * removed while the list is being iterated.
     */
    private val listeners:CopyOnWriteArrayList<WeakReference<ProcessStateTracker.ProcessStateListener>>
    private val clientMessenger: Messenger
    /**
     * initialized follows initialize and cleanup; bound means bindService registered the
     * connection; connected means a service Messenger is available for sending.
     */
    private var initialized = false
    private var connected = false
    private var bound = false
    private var serviceMessenger: Messenger? = null
    /**
     * Last status received from the service; false until the first reply arrives.
     */
    private var foreground = false

    private val connection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
            logDebug("ServiceConnection:onServiceConnected")
            // A null binder leaves connected false, so later sends are dropped.
            if (service == null) {
                return
            }
            serviceMessenger = Messenger(service)
            connected = true
            // The client messenger goes first, with replyTo set, so the service has a way to reply
            // before it handles the initialize request.
            sendMessage(MessageType.MSG_SEND_CLIENT_MESSENGER, 0, null, true)
            sendMessage(MessageType.MSG_INITIALIZE_REQUEST, 0, null, false)
        }

        override fun onServiceDisconnected(className: ComponentName?) {
            logDebug("ServiceConnection:onServiceDisconnected")
            serviceMessenger = null
            connected = false
            // A retry is scheduled only while initialized, 10 seconds later. After cleanup, a
            // disconnect does not rebind, nor does a retry scheduled before it.
            if (initialized) {
                Handler(Looper.getMainLooper()).postDelayed({ if (initialized) bindService() }, 10_000)
            }
        }
    }

    private fun logDebug(message: String) {
        Logger.debug("ProcessIpcClient", message)
    }

    private fun logErrorInternal(message: String) {
        Logger.error("ProcessIpcClient", message)
    }

    init {
        context = appContext
        listeners = CopyOnWriteArrayList<WeakReference<ProcessStateTracker.ProcessStateListener>>()
        // The handler holds the client only weakly, so the messenger does not keep the client
        // reachable.
        clientMessenger = Messenger(ClientIncomingHandler(WeakReference(this)))
    }

    /**
     * Repeated calls do nothing until cleanup clears the flag.
     */
    override fun initialize() {
        if (initialized) {
            return
        }
        initialized = true
        bindService()
    }

    /**
     * Clearing listeners here means any status that arrives later notifies nobody.
     */
    override fun cleanup() {
        if (!initialized) {
            return
        }
        initialized = false
        listeners.clear()
        // unbindService is called once bindService has registered the connection, connected or not.
        if (bound) {
            context.unbindService(connection)
            serviceMessenger = null
            connected = false
            bound = false
        }
    }

    /**
     * Matches by equality of the referenced listener; pruning first drops entries whose listener
     * has already been collected.
     */
    override fun removeProcessStateListener(listener: ProcessStateTracker.ProcessStateListener) {
        pruneListeners()
        for (ref in listeners) {
            if (ref.get() == listener) {
                listeners.remove(ref)
            }
        }
    }

    /**
     * A listener already present is not added twice, so it receives each update once.
     */
    override fun addProcessStateListener(listener: ProcessStateTracker.ProcessStateListener) {
        pruneListeners()
        for (ref in listeners) {
            if (ref.get() == listener) {
                return
            }
        }
        listeners.add(WeakReference(listener))
    }

    override fun isActive(): Boolean {
        return foreground
    }

    /**
     * bound becomes true whenever bindService returns without throwing; an exception is only
     * logged and leaves bound unchanged.
     */
    private fun bindService() {
        val intent = Intent(context, ProcessIpcService::class.java)
        try {
            context.bindService(intent, this.connection, Context.BIND_AUTO_CREATE)
            bound = true
        } catch (e: Exception) {
            logDebug("Unable to bind to ProcessIpcService: exception = " + e.stackTraceString())
        }
    }

    /**
     * Iteration runs over a snapshot of the copy-on-write list, so removing entries inside the
     * loop does not disturb it.
     */
    private fun pruneListeners() {
        for (ref in listeners) {
            if (ref.get() == null) {
                listeners.remove(ref)
            }
        }
    }

    /**
     * While not connected the message is logged and then dropped without being queued. A
     * RemoteException unbinds and resets the connection state.
     */
    private fun sendMessage(msgType: MessageType, argInt: Int, bundle: Bundle?, addReplyTo: Boolean) {
        logDebug(
            "sendMessageToProcessIpcService: sending msgType = " + msgType + ", argInt = " + argInt + ", bundle = " + bundle + ", addReplyTo = " + addReplyTo)
        if (!connected) {
            return
        }
        try {
            // what carries the type code, arg1 carries argInt and arg2 is 0; for example,
            // MSG_INITIALIZE_REQUEST with argInt 0 gives what 2 and arg1 0.
            val message = Message.obtain(null, msgType.getCode(), argInt, 0)
            if (bundle != null) {
                message.setData(bundle)
            }
            if (addReplyTo) {
                message.replyTo = clientMessenger
            }
            serviceMessenger?.send(message)
        } catch (e: RemoteException) {
            logErrorInternal("sendMessageToProcessIpcService: sending message to ProcessIpcService failed! Exception = " + e.stackTraceString())
            if (connected) {
                context.unbindService(connection)
                serviceMessenger = null
                connected = false
                bound = false
            }
        }
    }

    /**
     * Handler() with no arguments binds to the Looper of the thread that constructs the client, so
     * status updates are handled on that thread.
     */
    private class ClientIncomingHandler(private val owner: WeakReference<ProcessIpcClient>) :
        Handler() {
        override fun handleMessage(msg: Message) {
            Logger.debug(
                "ProcessIpcClient",
                "ClientIncomingHandler:handleMessage: receiving msg what = " + msg.what.toString() + " - " + MessageType.Companion.fromCode(
                    msg.what
                ) + ", arg1 = " + msg.arg1 + ", arg2 = " + msg.arg2 + ", data = " + msg.getData() + ", replyTo = " + msg.replyTo)
            if (msg.what == MessageType.MSG_FOREGROUND_STATUS_RESPONSE.getCode()) {
                val client = owner.get()
                if (client != null) {
                    // Any nonzero arg1 means foreground; for example, arg1 1 stores true, and each
                    // listener still referenced receives true.
                    client.foreground = msg.arg1 != 0
                    for (ref in client.listeners) {
                        val listener = ref.get()
                        if (listener != null) {
                            listener.onUpdateProcessState(client.foreground)
                        }
                    }
                }
            } else {
                // Codes other than the foreground status response go to the default Handler
                // handling.
                super.handleMessage(msg)
            }
        }
    }

    companion object

}
