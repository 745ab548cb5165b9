package com.obleno.obfuscated.device

/**
 * Called on Main with the advertising id (AdvertisingIdCallbackTask): starts the polling of the
 * collector, then runs DataCollector.activate's completion.
 */
class PollingTask(private val collector: PollingCollector, private val completion: (() -> Unit)?) : (String?, Boolean) -> Unit {
    override fun invoke(advertisingId: String?, isLimitAdTrackingEnabled: Boolean) {
        collector.stop()
        collector.pollingManager = PollingManager(collector.currentAd, advertisingId, isLimitAdTrackingEnabled, collector.breakState)
            .also { it.setPollingActive(true) }
        completion?.invoke()
    }
}
