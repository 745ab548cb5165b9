package com.ad.core.companion

/**
 * A collection of options to be used when displaying a companion ad.
 *
 * Options are:
 * - extraExposureTime, preferredResourceType
 */
class AdCompanionOptions(
    /**
     * The additional exposure time of the companion ad.
     *
     * The default value is 0.0 (no additional exposure time).
     *
     */
    var extraExposureTime: Double = 0.0,

    /**
     * An AdCompanionResourceType value to control the choice between multiple companion resources.
     *
     * The default value is AdCompanionResourceType.FIRST_RESOURCE_AVAILABLE,
     * which means the companion has no preference, and the first available resource
     * is used.
     */
    var preferredResourceType: AdCompanionResourceType = AdCompanionResourceType.FIRST_RESOURCE_AVAILABLE
) {

    /**
     * Only extraExposureTime is printed, so default options read "AdCompanionOptions
     * (extraExposureTime = 0.0)".
     */
    override fun toString(): String {
        return "AdCompanionOptions (extraExposureTime = $extraExposureTime" + ")"
    }
}
