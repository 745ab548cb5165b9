package com.obleno.omsdk.plugin.internal

import com.ad.core.adFetcher.model.Ad
import com.ad.core.adFetcher.model.Verification

/**
 * The OM plugin's model: it builds the session factories, holds the current ad's tracker and
 * forwards the ad's events to it.
 */
interface OmsdkModelInterface {

    /** Told once the model has finished initializing. */
    interface Listener {
        fun onInitializationFinish()
    }

    fun initialize()
    fun cleanup()
    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)

    fun setupOmsdkFactories()

    /** Creates the ad's OM session, starts it and sends loaded, impression and start. */
    fun setupAndStartOmsdkTracking(
        verifications: List<Verification>,
        adType: Ad.AdType?,
        adId: String?,
        skipOffset: Double?,
        adDuration: Double,
        mediaVolume: Float,
        addValidationVerificationScript: Boolean,
        videoViewId: Int?
    )

    fun finishOmsdkTracking()
    fun onFirstQuartile()
    fun onMidpoint()
    fun onThirdQuartile()
    fun onComplete()
    fun onPause()
    fun onResume()
    fun onSkip()
    fun onPlayerVolumeChange(volume: Float)
    fun onError(msg: String)
}
