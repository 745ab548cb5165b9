/*
 * Fans analytics events out to connectors held by weak reference, logging each event as it goes.
 * For thirty seconds after construction it also keeps a copy of every event, so that a connector
 * added later is first sent the events it missed. Cleared references are pruned on each add and
 * remove.
 */
package com.obleno.obfuscated.analytics3

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.ad.core.analytics.AnalyticsConnector
import com.ad.core.analytics.AnalyticsEvent
import com.obleno.obfuscated.analytics2.AnalyticsSink
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

class AnalyticsDispatcher : AnalyticsSink {

    private var bufferExpired = false
    /**
     * Weak references mean that being registered does not keep a connector alive. The
     * copy-on-write list lets the loops below remove entries while they walk a snapshot.
     */
    private val connectors = CopyOnWriteArrayList<WeakReference<AnalyticsConnector>>()
    private val bufferedEvents = mutableListOf<AnalyticsEvent>()

    init {
        // Events are only buffered for replay to new connectors during the first 30 seconds
        Handler(Looper.getMainLooper()).postDelayed({
            bufferExpired = true
            bufferedEvents.clear()
        }, (30 * 1000).toLong())
    }

    private fun removeStaleConnectors() {
        for (weak in connectors) {
            if (weak.get() == null) {
                connectors.remove(weak)
            }
        }
    }

    fun dispatch(analyticsEvent: AnalyticsEvent) {
        Log.d("Analytics-core", "log ${analyticsEvent}")

        if (!bufferExpired) {
            // After expiry nothing is stored, and the timer has already emptied the list.
            bufferedEvents += analyticsEvent
        }

        connectors.forEach { connector ->
            connector.get()?.onLog(analyticsEvent)
        }
    }

    override fun add(connector: AnalyticsConnector) {
        removeStaleConnectors()

        // Make sure we only add connectors once
        for (weak in connectors) {
            // Connectors are compared with ==, so an equal connector counts as already registered
            // and gets no replay.
            if (weak.get() == connector) {
                return
            }
        }
        connectors.add(WeakReference(connector))
        // Only a connector that was newly added gets the replay, in dispatch order.
        bufferedEvents.forEach { event -> connector.onLog(event) }
    }

    override fun remove(connector: AnalyticsConnector) {
        removeStaleConnectors()

        for (weak in connectors) {
            if (weak.get() == connector) {
                connectors.remove(weak)
            }
        }
    }
}
