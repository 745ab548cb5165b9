/*
 * Keeps one process-wide list of module listeners, each wrapped in an adapter that turns
 * AdBaseManager callbacks into ModuleEvent objects. Modules are registered once, and then each
 * attach call gives every registered module attach() and subscribes its adapter to that manager.
 * Every access to the list is synchronized on the list itself. A module added after an attach call
 * is not wired to managers that were attached earlier.
 */
package com.obleno.obfuscated.modules2

import com.ad.core.adBaseManager.AdBaseManager
import com.ad.core.adBaseManager.AdData
import com.ad.core.adBaseManager.AdBaseManagerListener
import com.ad.core.adBaseManager.AdEvent
import com.obleno.obfuscated.modules2.ModuleEvent
import com.obleno.obfuscated.manager.AdManagerImpl
import com.obleno.obfuscated.playback.AdPlaybackManager

internal object ModuleAdBridge {
    private val listeners = mutableListOf<ModuleEventAdapter>()

    /**
     * An event is forwarded only when the manager is an AdManager2 and the ad is absent or an
     * AdData2; any other event is dropped without notice.
     */
    class ModuleEventAdapter(val module: AdEventListener): AdBaseManagerListener {
        override fun onEventReceived(adBaseManager: AdBaseManager, event: AdEvent) {
            val adManager = adBaseManager as? AdManager2
            if (adManager != null && (event.ad == null || event.ad is AdData2)) {
                module.onModuleEvent(ModuleEvent(
                    type = event.type,
                    adManager = adManager,
                    ad = event.ad as? AdData2,
                    extraAdData = event.extraAdData
                ))
            }
        }

        // Errors go to the same module callback, carrying the Error type and the error object,
        // under the same AdManager2 and AdData2 filter.
        override fun onEventErrorReceived(adBaseManager: AdBaseManager, ad: AdData?, error: Error) {
            val adManager = adBaseManager as? AdManager2
            if (adManager != null && (ad == null || ad is AdData2)) {
                module.onModuleEvent(ModuleEvent(
                    type = AdEvent.Type.Other.Error,
                    adManager = adManager,
                    ad = ad as? AdData2,
                    error = error
                ))
            }
        }
    }

    fun addModule(module: AdEventListener) {
        synchronized(listeners) {
            // The duplicate check uses equality on the module, so adding the same module twice
            // does nothing.
            if (listeners.none { it.module == module }) {
                listeners.add(ModuleEventAdapter(module))
            }
        }
    }

    fun removeModule(module: AdEventListener) {
        synchronized(listeners) {
            // This only edits the list; adapters already subscribed to managers stay subscribed.
            listeners.removeAll { it.module == module }
        }
    }

    fun clear() {
        synchronized(listeners) {
            listeners.clear()
        }
    }

    fun attachToAdManager(adManager: AdManagerImpl) {
        synchronized(listeners) {
            listeners.forEach {
                // attach runs before the adapter subscribes, while the list lock is held, so
                // module code runs inside the lock.
                it.module.attach(adManager)
                adManager.addModuleListener(it)
            }
        }
    }

    fun attachToAdBreakManager(adBreakManager: AdPlaybackManager) {
        synchronized(listeners) {
            listeners.forEach {
                it.module.attach(adBreakManager)
                adBreakManager.addListener(it)
            }
        }
    }
}
