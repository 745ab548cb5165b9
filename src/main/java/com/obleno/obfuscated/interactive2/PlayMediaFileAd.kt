/*
 * Builds the ad data for an interactive ad that plays the media file named in PlayMediaFileParams.
 * The media URL, interactive info and duration are taken from the params once, at construction.
 * This ad has no companion: setHtmlCompanion ignores its input, so companionFound stays false and
 * allCompanions stays empty. Tracking events, impressions, errors and verifications are fixed
 * empty lists. Click tracking, click-through, ad type and skip offset are computed by the shared
 * macro extensions on each read.
 */
package com.obleno.obfuscated.interactive2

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
import com.obleno.interactivead.internal.model.PlayMediaFileParams
import com.obleno.obfuscated.macros.clickThroughUrl
import com.obleno.obfuscated.macros.collectClickTrackingUrls
import com.obleno.obfuscated.macros.parseTimecode
import com.obleno.obfuscated.macros.percentOf
import com.obleno.obfuscated.macros.adType
import com.obleno.obfuscated.modules2.AdData2

class PlayMediaFileAd(playMediaFileParams: PlayMediaFileParams) : AdData2 {

    override var id: String? = null
    override var adParameters: AdParameters? = null
    override var width: Int? = null
    override var height: Int? = null
    override var inlineAd: Ad? = null
    override var wrapperAds: List<Ad>? = null
    override var mediaFile: MediaFile? = null
    override var linearCreative: Creative? = null
    override var companionResource: String? = null
    override var companionResourceType: CompanionResourceType? = null
    override var companionVast: CompanionVast? = null
    override var companionCreative: Creative? = null
    /**
     * Nothing in this class sets this to true.
     */
    override var companionFound: Boolean = false
    // PlayMediaFileAd-specific
    private val playParams: PlayMediaFileParams = playMediaFileParams
    /**
     * Converts milliseconds to seconds as a Double, so fractions are kept; for example, 12500
     * becomes 12.5.
     */
    override val duration: Double = playMediaFileParams.mediaFileDuration.toDouble() / 1000
    /**
     * Read directly from the params and may be null if the params hold no media file.
     */
    override val mediaUrlString: String? = playMediaFileParams.mediaFile
    override val adFormat: AdFormat = AdFormat.EXTENSION
    override val extensions: List<VastExtension> = emptyList()
    override val creativeExtensions: List<CreativeExtension> = emptyList()
    override val interactiveInfo: String? = playMediaFileParams.interactiveInfo
    val interactive: Boolean = true

    override fun getTrackingEvents(type: Tracking.EventType, metricType: Tracking.MetricType): List<Tracking> {
        return emptyList()
    }

    override var assetQuality: AssetQuality = AssetQuality.HIGH

    override fun setHtmlCompanion(htmlData: String) {
        // No-op for PlayMediaFileAd
    }

    override val clickTrackingUrls: List<String>
        get() = this.collectClickTrackingUrls()
    override val impressions: List<Impression> = emptyList()
    override val errors: List<String> = emptyList()
    override val allCompanions: List<CompanionVast> = emptyList()
    override val adType: Ad.AdType
        get() = this.adType()
    /**
     * Uses the timecode value first and otherwise a percentage of the converted duration. With a
     * 12.5-second duration, a percentage offset is measured against 12.5.
     */
    override val skipOffset: Double?
        get() = this.linearCreative?.linear?.skipoffset.parseTimecode()
            ?: this.linearCreative?.linear?.skipoffset.percentOf(this.duration)
    override val clickThroughUrl: String?
        get() = this.clickThroughUrl()
    override val verifications: List<Verification> = emptyList()
}
