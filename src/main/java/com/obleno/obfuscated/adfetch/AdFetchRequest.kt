package com.obleno.obfuscated.adfetch

import com.ad.core.adBaseManager.internal.AdDataImpl
import com.ad.core.streaming.AdStreamManager

/**
 * One ad fetch of a stream's ad break: the stream manager whose break receives the ad, the ad id
 * and break duration (seconds) from the metadata, the detection time (uptime ms), and the ad used
 * when the fetch brings none.
 */
internal class AdFetchRequest(
    val manager: AdStreamManager,
    val adId: String?,
    val duration: Double,
    val timestamp: Long,
    val fallbackAd: AdDataImpl
)
