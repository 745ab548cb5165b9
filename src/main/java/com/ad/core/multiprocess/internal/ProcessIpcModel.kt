/*
 * Tracks whether the app process is in the foreground by observing the process-wide lifecycle, and
 * pushes each change to registered listeners. initialize() attaches the observer once, ON_START
 * and ON_STOP flip a shared flag and notify every listener still alive, and cleanup() detaches the
 * observer and drops all listeners. Listeners are held through weak references, so registering
 * does not keep them alive, and dead entries are pruned whenever a listener is added or removed.
 */
package com.ad.core.multiprocess.internal

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.obleno.obfuscated.lifecycle.ProcessStateTracker
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

internal class ProcessIpcModel: ProcessStateTracker {

    private var initialized = false

    private var foreground = false

    /**
     * forEach on a copy-on-write list walks a snapshot, so the remove calls inside the loops below
     * do not disturb the iteration.
     */
    private var listeners = CopyOnWriteArrayList<WeakReference<ProcessStateTracker.ProcessStateListener>>()


    // Lifecycle observer
    private val lifecycleObserver = object : LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun onStart() {
            foreground = true
            listeners.forEach { it.get()?.onUpdateProcessState(foreground) }
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        fun onStop() {
            foreground = false
            listeners.forEach { it.get()?.onUpdateProcessState(foreground) }
        }
    }

    override fun removeProcessStateListener(listener: ProcessStateTracker.ProcessStateListener) {
        removeStaleListeners()
        listeners.forEach { 
            if (it.get() == listener) {
                listeners.remove(it)
            }
        }
    }

    override fun isActive(): Boolean {
        return foreground
    }

    private fun removeStaleListeners() {
        listeners.forEach { 
            if (it.get() == null) {
                listeners.remove(it)
            }
        }
    }

    override fun addProcessStateListener(listener: ProcessStateTracker.ProcessStateListener) {
        removeStaleListeners()
        var alreadyContained = false

        // Matching on the referent keeps one entry per listener, so adding the same listener twice
        // leaves a single entry.
        listeners.forEach { 
            if(it.get() == listener){
                alreadyContained = true
                return@forEach
            }
        }
        if (!alreadyContained) {
            listeners.add(WeakReference<ProcessStateTracker.ProcessStateListener>(listener))
        }
    }

    override fun cleanup() {
        // This guard pairs with the one in initialize(): the observer is added at most once, and
        // cleanup() without a prior initialize() does nothing.
        if (!initialized) {
            return
        }

        initialized = false
        ProcessLifecycleOwner.get().lifecycle.removeObserver(lifecycleObserver)

        listeners.clear()
    }

    override fun initialize() {
        if (initialized) {
            return
        }

        initialized = true
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
    }
}
