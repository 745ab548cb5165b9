package com.obleno.obfuscated.device

import com.ad.core.adBaseManager.AdEvent
import com.obleno.obfuscated.modules2.AdData2
import com.obleno.obfuscated.modules2.AdEventListener
import com.obleno.obfuscated.modules2.AdManager2
import com.obleno.obfuscated.modules2.ModuleEvent

/**
 * Follows the ad events to tell the polling whether an ad break is on (poll every
 * adBreakInterval) or not (every uploadInterval), and which ad plays. PollingTask starts the
 * polling once the advertising id is known.
 */
class PollingCollector {
    enum class BreakState { OUTSIDE_AD_BREAK, INSIDE_AD_BREAK }

    internal var pollingManager: PollingManager? = null
    var breakState: BreakState = BreakState.OUTSIDE_AD_BREAK
        private set
    var currentAd: AdData2? = null
        private set

    val moduleListener: AdEventListener = object : AdEventListener {
        override fun onModuleEvent(event: ModuleEvent) {
            when (event.type) {
                AdEvent.Type.State.FirstAdWillInitialize, AdEvent.Type.State.DidStartPlaying -> {
                    currentAd = event.ad ?: currentAd
                    setBreakState(BreakState.INSIDE_AD_BREAK)
                }
                AdEvent.Type.State.AllAdsCompleted -> {
                    currentAd = null
                    setBreakState(BreakState.OUTSIDE_AD_BREAK)
                }
                else -> {}
            }
        }

        override fun attach(adManager: AdManager2) {}
    }

    private fun setBreakState(state: BreakState) {
        pollingManager?.currentAd = currentAd
        if (state == breakState) return
        breakState = state
        // The timer restarts with the interval of the new state.
        pollingManager?.let {
            it.breakState = state
            it.setPollingActive(false)
            it.setPollingActive(true)
        }
    }

    fun stop() {
        pollingManager?.setPollingActive(false)
        pollingManager?.stop()
        pollingManager = null
    }
}
