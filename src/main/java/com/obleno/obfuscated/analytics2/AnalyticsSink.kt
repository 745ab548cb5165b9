package com.obleno.obfuscated.analytics2

import com.ad.core.analytics.AnalyticsCollector

/** The SDK's own analytics collector, held by SdkContext. */
interface AnalyticsSink : AnalyticsCollector
