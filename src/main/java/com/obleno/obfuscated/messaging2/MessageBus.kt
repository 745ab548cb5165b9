/*
 * Routes messages between named receivers kept in one shared map. The name ALL is reserved: it
 * cannot be registered or unregistered, and as a dispatch target it reaches every receiver.
 */
package com.obleno.obfuscated.messaging2

/** Singleton managing message senders/receivers links. */
class MessageBus private constructor() {
    interface Receiver {
        fun onMessage(sender: String, type: String, data: Map<String, Any>)
    }

    companion object {
        @JvmField
        val instance: MessageBus = MessageBus()
        @JvmField
        val receivers = LinkedHashMap<String, Receiver>()
    }

    /**
     * An existing name is never replaced; the call returns false instead.
     */
    fun register(name: String, receiver: Receiver): Boolean = when {
        name == "ALL" -> false
        else -> synchronized(receivers) {
            if (receivers[name] == null) {
                receivers[name] = receiver
                true
            } else {
                false
            }
        }
    }

    fun unregister(name: String): Boolean {
        if (name == "ALL") return false
        synchronized(receivers) {
            return receivers.remove(name) != null
        }
    }

    /**
     * Unknown targets are skipped. For ALL, each receiver gets its own registered name as the
     * sender, not senderName. Callbacks run while the lock is held.
     */
    fun dispatch(
        targetName: List<String>,
        senderName: String,
        event: String,
        payload: Map<String, Any>
    ) = synchronized(receivers) {
            targetName.forEach { dest ->
                when (dest) {
                    "ALL" -> receivers.forEach { it.value.onMessage(it.key, event, payload) }
                    else -> receivers[dest]?.onMessage(senderName, event, payload)
                }
            }
    }

}
