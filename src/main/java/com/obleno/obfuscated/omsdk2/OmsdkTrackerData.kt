package com.obleno.obfuscated.omsdk2

/**
 * Data object that contains supporting data that an OmsdkTracker instance might need while reporting media events.
 *
 * @property adId The ID of the ad.
 * @property skipDelaySeconds The duration in seconds after which the user is allowed to skip the ad.
 * @property videoViewId The id of the view that will be rendering the video. This can be omitted or set to null.
 */
data class OmsdkTrackerData(val adId: String?, val skipDelaySeconds: Float, var videoViewId: Int? = null)
