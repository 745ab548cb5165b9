package com.ad.core.adFetcher

import android.net.Uri
import com.ad.core.IntegratorContext
import com.ad.core.analytics.AnalyticsCustomData
import com.obleno.obfuscated.analytics2.AnalyticsLifecycle
import com.obleno.obfuscated.context.SdkContext

/**
 * One ad request: the VAST URL, a new analytics lifecycle carrying the app's custom data, and the
 * app's IntegratorContext at build time. Built with [Builder] and passed to AdRequestConnection.
 */
class AdRequest private constructor(
    val uri: Uri?,
    val analyticsLifecycle: AnalyticsLifecycle,
    val integratorContext: IntegratorContext?
) {
    class Builder {
        private var uri: Uri? = null
        private var analyticsCustomData: AnalyticsCustomData? = null

        fun withUrlString(urlString: String) = apply { uri = Uri.parse(urlString) }

        fun withAnalyticsCustomData(analyticsCustomData: AnalyticsCustomData?) = apply { this.analyticsCustomData = analyticsCustomData }

        fun build() = AdRequest(uri, AnalyticsLifecycle(analyticsCustomData), SdkContext.integratorContext)
    }
}
