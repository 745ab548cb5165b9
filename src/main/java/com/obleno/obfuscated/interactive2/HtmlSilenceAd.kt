/*
 * Builds the ad data for an interactive ad that plays a 30-second silent clip from the app's raw
 * resources while an HTML companion is shown. The constructor arguments fill the companion fields.
 * setHtmlCompanion can later replace them with one HTML resource and mark the companion as found.
 * Tracking events, impressions, errors, verifications and extensions are fixed empty lists. Click
 * tracking, click-through, ad type and skip offset come from the shared macro extensions and are
 * worked out again on every read.
 */
package com.obleno.obfuscated.interactive2

import com.ad.core.adBaseManager.AdFormat
import com.ad.core.adFetcher.model.Ad
import com.ad.core.adFetcher.model.AdParameters
import com.ad.core.adFetcher.model.CompanionAds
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
import com.obleno.obfuscated.context.SdkContext
import com.obleno.obfuscated.macros.clickThroughUrl
import com.obleno.obfuscated.macros.collectClickTrackingUrls
import com.obleno.obfuscated.macros.parseTimecode
import com.obleno.obfuscated.macros.percentOf
import com.obleno.obfuscated.macros.adType
import com.obleno.obfuscated.modules2.AdData2
import com.google.android.exoplayer2.upstream.RawResourceDataSource

/**
 * Special interactive audio ad that shows html with 30 seconds of silence
 */

class HtmlSilenceAd internal constructor(interactiveInfo: String?, htmlData: String?, resourceType: CompanionResourceType?, companion: CompanionVast?, companionCreative: Creative?, htmlReady: Boolean, allCompanionsList: MutableList<CompanionVast>) :
    AdData2 {

    override var id: String? = null
    override var adParameters: AdParameters? = null
    override var width: Int? = null
    override var height: Int? = null
    override var inlineAd: Ad? = null
    override var wrapperAds: List<Ad>? = null
    override var mediaFile: MediaFile? = null
    override var linearCreative: Creative? = null
    // HtmlSilenceAd-specific
    val interactive: Boolean = true
    /**
     * Fixed at construction; unlike the companion fields below, nothing in this class changes it
     * later.
     */
    override val interactiveInfo: String? = interactiveInfo
    override var companionResource: String? = htmlData
    override var companionResourceType: CompanionResourceType? = resourceType
    override var companionVast: CompanionVast? = companion
    override var companionCreative: Creative? = companionCreative
    override var companionFound: Boolean = htmlReady
    override val allCompanions: List<CompanionVast> = allCompanionsList
    /**
     * Fixed length in seconds, independent of the clip; skipOffset also uses it when it falls back
     * to a percentage.
     */
    override val duration: Double = 30.0
    /**
     * Computed once at construction. It looks up the raw resource by name in the app's package and
     * turns the id into a raw-resource URI string. It stays null when SdkContext.appContext is
     * null, because every step is a safe call.
     */
    override val mediaUrlString: String? = SdkContext.appContext?.resources?.getIdentifier(
        "silence_for_30_seconds",
        "raw",
        SdkContext.appContext?.packageName
    )?.let {
        RawResourceDataSource.buildRawResourceUri(
            it
        )
    }?.toString()
    override val adFormat: AdFormat = AdFormat.SILENCE_EXTENSION_FOR_VOICE_AD
    override val extensions: List<VastExtension> = emptyList()
    override val creativeExtensions: List<CreativeExtension> = emptyList()

    override fun getTrackingEvents(type: Tracking.EventType, metricType: Tracking.MetricType): List<Tracking> {
        return emptyList()
    }

    override var assetQuality: AssetQuality = AssetQuality.HIGH

    /**
     * Replaces whatever companion the constructor supplied, so later reads see an HTML companion.
     */
    override fun setHtmlCompanion(htmlData: String) {
        this.companionResource = htmlData
        this.companionResourceType = CompanionResourceType.HTML
        this.companionVast = CompanionVast(htmlResources = mutableListOf(htmlData))
        // The !! depends on companionVast being assigned on the line before, so these two steps
        // must keep this order.
        this.companionCreative = Creative(companionAds = CompanionAds(null, mutableListOf(companionVast!!)))
        this.companionFound = true
    }

    /**
     * Read on each access, so it reflects the current state of this object.
     */
    override val clickTrackingUrls: List<String>
        get() = this.collectClickTrackingUrls()
    override val impressions: List<Impression> = emptyList()
    override val errors: List<String> = emptyList()
    /**
     * Tries the skipoffset as a timecode first and falls back to percentOf with the 30-second
     * duration. While linearCreative is still null, both calls receive a null skipoffset.
     */
    override val skipOffset: Double?
        get() = this.linearCreative?.linear?.skipoffset.parseTimecode()
            ?: this.linearCreative?.linear?.skipoffset.percentOf(this.duration)

    override val adType: Ad.AdType
        get() = this.adType()
    override val clickThroughUrl: String?
        get() = this.clickThroughUrl()
    override val verifications: List<Verification> = emptyList()
}
