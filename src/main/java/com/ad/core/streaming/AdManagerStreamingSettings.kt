/*
 * Builds immutable streaming settings through the nested Builder, whose chainable setters return
 * the builder itself. build() copies the current values, which default to no player instance, no
 * video view id and enqueueing enabled.
 */
package com.ad.core.streaming

import com.ad.core.adBaseManager.AdPlayer

class AdManagerStreamingSettings private constructor(
    val adPlayerInstance: AdPlayer?,
    val enqueueEnabled: Boolean,
    val videoViewId: Int?) {

    class Builder {

        var adPlayerInstance: AdPlayer? = null
            private set
        var videoViewId: Int? = null
            private set
        var enqueueEnabled: Boolean = true
            private set

        /**
         * The arguments are passed by position in the constructor's order (player, enqueue flag,
         * view id).
         */
        fun build() = AdManagerStreamingSettings(adPlayerInstance, enqueueEnabled, videoViewId)

        fun adPlayerInstance(adsPlayerInstance: AdPlayer) = apply { this.adPlayerInstance = adsPlayerInstance }

        fun enqueueEnabled(enqueueEnabled: Boolean) = apply { this.enqueueEnabled = enqueueEnabled }

        fun videoViewId(vid: Int) = apply { this.videoViewId = vid }
    }

    override fun toString(): String = "AdManagerStreamingSettings (adPlayerInstance = $adPlayerInstance, enqueueEnabled = $enqueueEnabled, videoViewId = $videoViewId)"
}
