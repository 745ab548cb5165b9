/*
 * Extends the base manager with what modules and trackers need: typed ads, analytics, the player,
 * a weak adapter reference, the video view id and the macro context.
 */
package com.obleno.obfuscated.modules2

import com.ad.core.adBaseManager.AdBaseManager
import com.ad.core.adBaseManager.AdBaseManagerAdapter
import com.ad.core.adBaseManager.AdPlayer
import com.obleno.obfuscated.analytics2.AnalyticsLifecycle
import com.obleno.obfuscated.vast2.MacroContext
import java.lang.ref.WeakReference

/** The manager as the SDK's modules and trackers see it. */
interface AdManager2 : AdBaseManager {
    /**
     * Narrows ads to AdData2.
     */
    override val ads: List<AdData2>
    val analyticsLifecycle: AnalyticsLifecycle?
    val adPlayer: AdPlayer?
    val adapterRef: WeakReference<AdBaseManagerAdapter>?
    val videoViewId: Int?
    fun macroContext(): MacroContext?
    fun addAd(adData: AdData2)
}
