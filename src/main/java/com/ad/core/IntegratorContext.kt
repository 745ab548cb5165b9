package com.ad.core

import com.ad.core.adBaseManager.AdPlayer
import com.ad.core.adFetcher.model.Ad
import com.ad.core.macro.BreakPosition

/**
 * What the app tells the SDK about its own content playback, read when VAST macros are expanded.
 */
class IntegratorContext(
    var contentPlayer: AdPlayer? = null,
    var adType: Ad.AdType? = null,
    var breakPosition: BreakPosition? = null
)
