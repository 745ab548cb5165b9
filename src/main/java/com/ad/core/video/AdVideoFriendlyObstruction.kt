package com.ad.core.video

import android.view.View

/** A view over the ad video that open measurement must not count as hiding it. */
class AdVideoFriendlyObstruction(
    val view: View,
    val purpose: AdVideoFriendlyObstructionPurpose,
    val detailedReason: String? = null
)

enum class AdVideoFriendlyObstructionPurpose { CLOSE_AD, MEDIA_CONTROLS, NOT_VISIBLE, OTHER }
