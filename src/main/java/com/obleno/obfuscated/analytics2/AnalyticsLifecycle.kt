/*
 * Holds optional analytics custom data with an id that defaults to a fresh random UUID.
 */
package com.obleno.obfuscated.analytics2

import com.ad.core.analytics.AnalyticsCustomData
import java.util.UUID

data class AnalyticsLifecycle(val customData: AnalyticsCustomData?, val id: String = UUID.randomUUID().toString())
