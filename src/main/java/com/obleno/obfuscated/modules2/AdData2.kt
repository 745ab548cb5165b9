/*
 * Describes one ad as the SDK's modules use it, on top of the base AdData: the VAST inline ad and
 * its wrapper chain, the chosen media file and linear creative, the tracking, click and
 * verification data, and the chosen companion. Everything is read-only except id, assetQuality and
 * the HTML companion set through setHtmlCompanion.
 */
package com.obleno.obfuscated.modules2

import com.ad.core.adBaseManager.AdData
import com.ad.core.adBaseManager.AdFormat
import com.ad.core.adFetcher.model.Ad
import com.ad.core.adFetcher.model.AdParameters
import com.ad.core.adFetcher.model.CompanionVast
import com.ad.core.adFetcher.model.Creative
import com.ad.core.adFetcher.model.CreativeExtension
import com.ad.core.adFetcher.model.Impression
import com.ad.core.adFetcher.model.MediaFile
import com.ad.core.adFetcher.model.Tracking
import com.ad.core.adFetcher.model.VastExtension
import com.ad.core.adFetcher.model.Verification
import com.ad.core.cache.AssetQuality
import com.ad.core.companion.CompanionResourceType

/** The SDK's own view of one ad: the VAST data it plays from and the choices made for it. */
interface AdData2 : AdData {
    /**
     * Redeclared as var, so code holding an AdData2 can reassign the id.
     */
    override var id: String?
    val inlineAd: Ad?
    val wrapperAds: List<Ad>?
    val adFormat: AdFormat
    var assetQuality: AssetQuality
    val mediaFile: MediaFile?
    val linearCreative: Creative?
    val width: Int?
    val height: Int?
    val adParameters: AdParameters?
    val adType: Ad.AdType?
    val creativeExtensions: List<CreativeExtension>
    val extensions: List<VastExtension>
    val verifications: List<Verification>
    val impressions: List<Impression>
    val errors: List<String>
    val clickTrackingUrls: List<String>
    val clickThroughUrl: String?
    val interactiveInfo: String?
    val isMediaSelected: Boolean get() = mediaUrlString != null
    val companionResource: String?
    val companionResourceType: CompanionResourceType?
    val companionVast: CompanionVast?
    val companionCreative: Creative?
    val companionFound: Boolean
    val allCompanions: List<CompanionVast>
    fun getTrackingEvents(type: Tracking.EventType, metricType: Tracking.MetricType): List<Tracking>
    fun setHtmlCompanion(htmlData: String)
}
