/*
 * Holds the ad manager's settings as an immutable object that can only be made through the nested
 * Builder. Each builder method sets one value and returns the builder, so calls can be chained
 * before build. Defaults are no player, an empty cache policy set, HIGH asset quality, enqueueing
 * enabled and no video view id.
 */
package com.ad.core.adManager

import com.ad.core.adBaseManager.AdPlayer
import com.ad.core.cache.AssetQuality
import com.ad.core.cache.CachePolicy

class AdManagerSettings private constructor(
    val adPlayerInstance: AdPlayer?,
    val cachePolicy: Set<CachePolicy>,
    val assetQuality: AssetQuality,
    val enqueueEnabled: Boolean,
    val videoViewId: Int?
) {
    class Builder {
        var adPlayerInstance: AdPlayer? = null
            private set
        /**
         * Starts as a mutable set exposed as a read-only Set; the add and remove methods cast it
         * back to MutableSet to change it.
         */
        var cachePolicy: Set<CachePolicy> = mutableSetOf()
            private set
        var assetQuality: AssetQuality = AssetQuality.HIGH
            private set
        var enqueueEnabled: Boolean = true
            private set
        var videoViewId: Int? = null
            private set

        fun adPlayerInstance(adsPlayerInstance: AdPlayer) = apply { this.adPlayerInstance = adsPlayerInstance }

        // Only changed when the policy set is mutable
        fun addCachePolicy(cachePolicy: CachePolicy) = apply { (this.cachePolicy as? MutableSet<CachePolicy>)?.add(cachePolicy) }

        /**
         * Removing a policy that is absent, like adding one already present, leaves the set as it
         * was.
         */
        fun removeCachePolicy(cachePolicy: CachePolicy) = apply { (this.cachePolicy as? MutableSet<CachePolicy>)?.remove(cachePolicy) }

        fun assetQuality(assetQuality: AssetQuality) = apply { this.assetQuality = assetQuality }

        fun videoViewId(vid: Int) = apply { this.videoViewId = vid }

        fun enqueueEnabled(enqueueEnabled: Boolean) = apply { this.enqueueEnabled = enqueueEnabled }

        /**
         * toSet gives the settings their own set, so add or remove calls made on the builder after
         * build do not change settings already built.
         */
        fun build() = AdManagerSettings(
            adPlayerInstance = adPlayerInstance,
            cachePolicy = cachePolicy.toSet(),
            assetQuality = assetQuality,
            enqueueEnabled = enqueueEnabled,
            videoViewId = videoViewId
        )
    }

    override fun toString(): String {
        return "AdManagerSettings (adPlayerInstance = $adPlayerInstance, cachePolicy = $cachePolicy, assetQuality = $assetQuality, enqueueEnabled = $enqueueEnabled, videoViewId = $videoViewId)"
    }
}
