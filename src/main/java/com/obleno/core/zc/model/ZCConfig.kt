package com.obleno.core.zc.model

/**
 * The remote ("ZC") config of an installation: general settings, one config per module (read as
 * maps, then with each module's config class) and the analytics settings.
 */
data class ZCConfig(
    val general: ZCConfigGeneral = ZCConfigGeneral(),
    var modules: Map<String, Any> = emptyMap(),
    val analytics: ZCAnalytics = ZCAnalytics()
)

data class ZCConfigGeneral(
    val location: ZCConfigLocation = ZCConfigLocation(),
    val motionActivity: ZCConfigMotionActivity = ZCConfigMotionActivity()
)

/** maxPrecisionDecimals is clamped to 0..20 when the config is parsed. */
data class ZCConfigLocation(
    val enabled: Boolean = false,
    val maxPrecisionDecimals: Int = 2
)

/** maxNumberOfActivities is clamped to 0..100 when the config is parsed. */
data class ZCConfigMotionActivity(
    val maxNumberOfActivities: Int = 10
)
