/*
 * Keeps the shared CompanionState in step with ad playback by listening to module events.
 * AdUpdated and DidStartPlaying cancel any pending clear and make the event's ad current, which
 * pushes it into every registered model. AllAdsCompleted keeps the companion on screen and
 * schedules clearRunnable after the extra exposure time. reset empties the state and then replaces
 * it, so models must register again afterwards.
 */
package com.obleno.obfuscated.companion

import com.ad.core.adBaseManager.AdEvent
import com.ad.core.adBaseManager.internal.AdDataImpl
import com.ad.core.companion.AdCompanionOptions
import com.obleno.obfuscated.modules2.AdEventListener
import com.obleno.obfuscated.modules2.AdManager2
import com.obleno.obfuscated.modules2.ModuleEvent

/**
 * Singleton that owns the global companion state.
 */
internal object CompanionManager : AdEventListener {

    var state = CompanionState()
        private set

    fun reset() {
        state.handler.removeCallbacks(state.clearRunnable)
        // Models are dropped before setCurrentAd(null), so the reset notifies no listener.
        state.companionModels.clear()
        state.idle = true
        state.manager = null
        state.setCurrentAd(null)
        state.options = AdCompanionOptions()
        // Code still holding the old instance, such as an already posted clearRunnable, acts only
        // on the detached state.
        state = CompanionState()
    }

    override fun attach(adManager: AdManager2) {
    }

    override fun onModuleEvent(mdlEvent: ModuleEvent) {
        when (mdlEvent.type) {
            AdEvent.Type.State.AdUpdated,
            AdEvent.Type.State.DidStartPlaying -> {
                // Without this, a clear scheduled by the previous AllAdsCompleted could wipe the
                // new ad.
                state.handler.removeCallbacks(state.clearRunnable)
                val adManager = mdlEvent.adManager
                // An ad that is not an AdDataImpl becomes null and clears the current ad.
                val ad = mdlEvent.ad as? AdDataImpl
                state.idle = false
                state.manager = adManager
                // The manager must be stored before setCurrentAd, because setCurrentAd copies it
                // into each model.
                state.setCurrentAd(ad)
            }
            AdEvent.Type.State.AllAdsCompleted -> {
                // Double.MAX_VALUE means the companion is never cleared automatically. A clear is
                // also skipped when there is no companion resource to show.
                if (state.options.extraExposureTime != Double.MAX_VALUE &&
                    state.currentAd?.companionResource != null &&
                    state.currentAd?.companionResourceType != null) {
                    // the exposure time is truncated to whole seconds before conversion to milliseconds
                    val delay = state.options.extraExposureTime.toLong() * 1000
                    // For example, 2.7 seconds gives 2000 ms, and any value under 1 posts with
                    // zero delay.
                    state.handler.postDelayed(state.clearRunnable, delay)
                }
            }
            else -> Unit
        }
    }
}
