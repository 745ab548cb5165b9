/*
 * Wraps one parsed inline ad and the wrapper ads in front of it. At construction it chooses one
 * playable media file and one companion resource, and it exposes lists merged from the whole
 * chain. The init block runs selectMedia and then selectBestCompanion. Setting assetQuality reruns
 * only selectMedia, so the companion choice stays as it was. The selection results live in fields
 * with private setters, and getters such as width, height, skipOffset, adParameters and the linear
 * branch of getTrackingEvents read them. Chain getters rebuild their lists on every read, always
 * with inline entries first and then wrappers in wrapperAds order.
 */
package com.ad.core.adBaseManager.internal

import android.util.Patterns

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
import com.ad.core.companion.AdCompanionResourceType
import com.ad.core.companion.CompanionResourceType
import com.obleno.obfuscated.companion.CompanionManager
import com.obleno.obfuscated.context.SdkContext
import com.obleno.obfuscated.modules2.AdData2
import com.obleno.obfuscated.device2.NetworkType
import com.obleno.obfuscated.macros.adType
import com.obleno.obfuscated.macros.clickThroughUrl
import com.obleno.obfuscated.macros.collectClickTrackingUrls
import com.obleno.obfuscated.macros.parseTimecode
import com.obleno.obfuscated.macros.percentOf

/**
 * Default implementation of AdData.
 * Selects media asset based on asset quality or connection type, and companion resource based on config.
 */
internal class AdDataImpl(
    override var id: String? = null,
    override val inlineAd: Ad,
    override val wrapperAds: List<Ad>,
) : AdData2 {

    // --- Private State ---

    var adParameterValue: String? = null
        private set
    /**
     * Written only by selectMedia. It is cleared at the start of each selection and stays null
     * when no inline linear creative with a duration has a playable file.
     */
    override var mediaFile: MediaFile? = null
        private set
    override var linearCreative: Creative? = null
        private set
    /**
     * Fixed for this implementation; nothing in the class changes it.
     */
    override val adFormat: AdFormat = AdFormat.NORMAL
    /**
     * True only after selectMedia has stored a file. The selection loops also read it as their
     * exit flag.
     */
    override var isMediaSelected: Boolean = false
        private set

    /**
     * Updates the asset quality and immediately re-runs the media selection logic.
     */
    override var assetQuality: AssetQuality = AssetQuality.HIGH
        set(value) {
            // The field is assigned before selectMedia runs because both the AUTO check and
            // selectMediaFileByQuality read assetQuality. Assigning the same value again still
            // reruns the selection.
            field = value
            selectMedia()
        }

    /**
     * Holds HTML markup, an IFRAME value or a STATIC url, matching companionResourceType. It is
     * set by selectBestCompanion or setHtmlCompanion.
     */
    override var companionResource: String? = null // Read-only
        private set
    override var companionResourceType: CompanionResourceType? = null // Read-only
        private set
    override var companionVast: CompanionVast? = null
        private set
    override var companionCreative: Creative? = null
        private set
    /**
     * Only this class can set it, and nothing here sets it back to false. Once a companion is
     * chosen, later passes of selectBestCompanion are skipped.
     */
    override var companionFound: Boolean = false
        private set

    /**
     * Mirrors the value of the chosen media file. It is null whenever isMediaSelected is false.
     */
    override var mediaUrlString: String? = null
        private set
    /**
     * Copied from the linear that contains the chosen file, so it changes whenever assetQuality
     * reselects media.
     */
    override var duration: Double? = null
        private set

    /**
     * Kotlin runs initializers and init blocks in source order. This block therefore runs after
     * the null defaults above are set, so those defaults cannot overwrite the selection results.
     * The initializer of assetQuality writes its backing field directly, so selection runs once
     * here with HIGH.
     */
    init {
        selectMedia()
        selectBestCompanion()
    }

    /**
     * Derived from mediaFile rather than stored, so width and height follow every reselection.
     */
    override val width: Int?
        get() = mediaFile?.width

    override val height: Int?
        get() = mediaFile?.height

    // --- Dynamic Getters (Derived from state or main ad in wrappers) ---

    override val skipOffset: Double?
        get() {
            // Both values are read once into locals, so the getter works on a single snapshot of
            // the selection state.
            val creative = linearCreative
            val adDuration = duration

            val skipOffSetProgressiveString = creative?.linear?.skipoffset
            // The skipoffset text is first tried as a timecode. Only when that yields null is it
            // passed to percentOf with the stored duration. With no selected creative the string
            // is null and goes to both helpers as is.
            var skipoffset = skipOffSetProgressiveString.parseTimecode()
            if (skipoffset == null) {
                skipoffset = skipOffSetProgressiveString.percentOf(adDuration)
            }
            return skipoffset
        }

    override val adParameters: AdParameters?
        get() = linearCreative?.linear?.adParameters

    /**
     * Returns a copy of the list, or an empty list when no linear creative has been selected.
     */
    override val creativeExtensions: List<CreativeExtension>
        get() = linearCreative?.creativeExtensions?.toList() ?: emptyList()

    override val extensions: List<VastExtension>
        get() {
            // The inline ad's extensions come first. Wrappers whose extensions are null are
            // skipped, and the rest are flattened in wrapperAds order.
            val currentExtensions = inlineAd.inLine?.extensions
            val wrapperExtensions = wrapperAds.mapNotNull { it.wrapper?.extensions }.flatten()

            return currentExtensions.orEmpty() + wrapperExtensions
        }

    /** Returns all companion VAST objects from all creatives from all ads in the wrapper chain */
    override val allCompanions: List<CompanionVast>
        get() {
            // Collects every companion in the chain, not just the one chosen by
            // selectBestCompanion.
            val collect = mutableListOf<CompanionVast>()
            // List of all CompanionVast objects from `inlineAd` inLine creatives
            inlineAd.inLine?.creatives.orEmpty().forEach { creative ->
                creative.companionAds?.companionList?.let { collect += it }
            }
            // List of all CompanionVast objects from wrapper creatives
            wrapperAds.forEach { wrapperAd ->
                wrapperAd.wrapper?.creatives.orEmpty().forEach { creative ->
                    creative.companionAds?.companionList?.let { collect += it }
                }
            }
            return collect
        }

    override val verifications: List<Verification>
        get() {
            // For each ad, its own adVerifications are added before those nested inside its
            // extensions. The inline ad is handled first, then each wrapper.
            val collect = mutableListOf<Verification>()

            // Collect from main ad (inlineAd.inLine)
            inlineAd.inLine?.let { vastAdx ->
                vastAdx.adVerifications?.let { collect += it }
                vastAdx.extensions?.forEach { e -> e.adVerifications?.let { collect += it } }
            }

            // Collect from wrapper ads
            wrapperAds.forEach { wrapperAd ->
                wrapperAd.wrapper?.let { wrapper ->
                    wrapper.adVerifications?.let { collect += it }
                    wrapper.extensions?.forEach { e -> e.adVerifications?.let { collect += it } }
                }
            }

            return collect
        }

    override val adType: Ad.AdType?
        get() = this.adType()

    override val impressions: List<Impression>
        get() {
            val collect = mutableListOf<Impression>()
            // Inline impressions come first, followed by each wrapper's impressions in list order.
            // Null lists add nothing.
            inlineAd.inLine?.impressions?.let { collect += it }
            wrapperAds.forEach { wrapperAd ->
                wrapperAd.wrapper?.impressions?.let { collect += it }
            }
            return collect
        }

    override val errors: List<String>
        get() {
            val collect = mutableListOf<String>()
            // Same order as impressions. The final toList returns a read-only copy.
            inlineAd.inLine?.errors?.let { collect += it }
            wrapperAds.forEach { wrapperAd ->
                wrapperAd.wrapper?.errors?.let { collect += it }
            }
            return collect.toList()
        }

    /**
     * Returns the tracking entries whose event string equals type.toStringValue(). Linear metrics
     * are tied to the selected linear creative and companion metrics to the chosen companionVast.
     */
    override fun getTrackingEvents(
        type: Tracking.EventType,
        metricType: Tracking.MetricType
    ): List<Tracking> {
        val collect = mutableListOf<Tracking>()

        when (metricType) {
            Tracking.MetricType.LINEAR_AD_METRIC -> {
                // An empty list is returned when selectMedia found no file, because then no
                // creative exists to match against.
                val creative = linearCreative ?: return emptyList()
                // Matching creative of each wrapper: same sequence, or the unsequenced linear one
                val findCreative = wrapperAds.map { wrapperAd ->
                    val sequence = creative.sequence
                    // A sequenced creative matches the first wrapper creative with the same
                    // sequence, whether or not that one is linear. Example: an inline creative
                    // with sequence 2 and a wrapper with sequences 1 and 2 give the second.
                    // Otherwise the first linear creative with no sequence is used. Wrappers
                    // without a match are dropped by filterNotNull.
                    if (sequence != null) {
                        wrapperAd.wrapper?.creatives?.find { it.sequence == sequence }
                    } else {
                        wrapperAd.wrapper?.creatives?.find { it.linear != null && it.sequence == null }
                    }
                }.filterNotNull()
                val wrapperEvents = findCreative.mapNotNull { wrapCreative ->
                    wrapCreative.linear?.trackingEvents?.filter { it.event == type.toStringValue() }
                }.flatten()
                // The inline creative's events are added first, and the matching wrapper events
                // after them.
                creative.linear?.trackingEvents
                    ?.filter { it.event == type.toStringValue() }
                    ?.let { collect += it }
                collect += wrapperEvents
            }

            Tracking.MetricType.COMPANION_AD_METRIC -> {
                // This also covers a companion set through setHtmlCompanion.
                val cvast = this.companionVast ?: return emptyList()
                collect += cvast.trackingEvents?.filter { it.event == type.toStringValue() }
                    .orEmpty()
            }

            else -> Unit
        }
        return collect
    }

    override val clickTrackingUrls: List<String>
        get() = this.collectClickTrackingUrls()

    override val clickThroughUrl: String?
        get() = this.clickThroughUrl()

    /**
     * Scans extensions in their merged order, so an inline extension of that type wins over a
     * wrapper's.
     */
    override val interactiveInfo: String?
        get() = extensions.firstOrNull { it.type == "interactiveAd" }?.value

    // --- Private Helpers ---

    private fun isPlayableUrl(url: String): Boolean {
        return Patterns.WEB_URL.matcher(url).matches() ||
                url.startsWith("assets://") ||
                url.startsWith("file://") ||
                isInternalFilePath(url)
    }

    private fun isInternalFilePath(url: String): Boolean {
        // Without an application context, a bare internal path is never accepted.
        val context = SdkContext.appContext ?: return false
        // A plain prefix check against the filesDir path string.
        val internalDir = context.filesDir.path
        return url.startsWith(internalDir)
    }

    /**
     * Creatives whose linear lacks a duration contribute no files, so every candidate comes from a
     * timed linear.
     */
    private fun Creative?.linearMediaList(): List<MediaFile>? =
        this?.linear
            ?.takeIf { it.duration != null }
            ?.mediaFiles
            ?.mediaFileList

    /**
     * Selects a MediaFile by bitrate **ascending** (worst-to-best):
     * the first file within the bitrate limit of the connection type, else the lowest one.
     */
    private fun selectMediaFileByBitrateAscending(
        mediaFiles: List<MediaFile>,
        maxNetworkType: NetworkType
    ): MediaFile? {
        // A missing bitrate sorts and compares as 0. Example: bitrates 500, 1200, 3000 with a
        // limit of 1000 give 500. With a limit of 400, no file fits and 500 is returned.
        val ordered = mediaFiles.sortedWith(compareBy { it.bitrate ?: 0 })
        val maxWidthByInternetType = maxNetworkType.averageDownloadSpeed

        // The fallback is the lowest bitrate, since the list is sorted ascending.
        return ordered.firstOrNull { it.bytesPerSecond <= maxWidthByInternetType }
            ?: ordered.firstOrNull()
    }

    /**
     * Selects a MediaFile by bitrate **descending** (best-to-worst):
     * the highest bitrate file within the limit of the connection type, else the lowest one.
     */
    private fun selectMediaFileByBitrateDescending(
        mediaFiles: List<MediaFile>,
        maxNetworkType: NetworkType
    ): MediaFile? {
        // Example: bitrates of 3000, 1200 and 500 kbit/s give 375000, 150000 and 62500 B/s. With a
        // speed of 200000, the 1200 file is chosen. If none fits, lastOrNull is the lowest
        // bitrate, because the order is descending.
        val ordered = mediaFiles.sortedWith(compareByDescending { it.bitrate ?: 0 })
        val maxWidthByInternetType = maxNetworkType.averageDownloadSpeed

        // Find the highest bitrate file that is within the allowed limit
        return ordered.firstOrNull { it.bytesPerSecond <= maxWidthByInternetType }
            ?: ordered.lastOrNull()
    }

    /**
     * Selects the first MediaFile whose bitrate falls in the band of the configured asset quality,
     * else the first file of the list.
     */
    private fun selectMediaFileByQuality(mediaFiles: List<MediaFile>): MediaFile? =
        mediaFiles.sortedWith(compareByDescending { it.bitrate ?: 0 })
            .firstOrNull { file ->
                val bitrate = file.bytesPerSecond
                // The bands compare bytesPerSecond with speeds taken from NetworkType. Values
                // below the CEL_2_75G speed count as LOW, values from there up to below the
                // CEL_3_5G speed count as MEDIUM, and anything higher counts as HIGH. The
                // descending sort makes the highest bitrate inside the requested band win. The
                // fallback is the first file of the list in its original order.
                val quality = when (bitrate) {
                    in lowBitrateRange -> AssetQuality.LOW
                    in mediumBitrateRange -> AssetQuality.MEDIUM
                    else -> AssetQuality.HIGH
                }
                quality == assetQuality
            } ?: mediaFiles.firstOrNull()

    /**
     * Selects the MediaFile for the current internet connection type,
     * preferring files whose smaller side fits the connection's video resolution.
     */
    private fun selectMediaFileByInternetConnectionType(mediaFiles: List<MediaFile>): MediaFile? {
        // Without an application context, the connection is treated as UNKNOWN.
        val internetConnectionType = SdkContext.appContext?.let {
            NetworkType.detect(it)
        } ?: NetworkType.UNKNOWN

        println("AdDataImpl::selectMediaFileByInternetConnectionType: internetConnectionType = ${internetConnectionType}")

        // Keeps files whose shorter side is positive and no larger than the preferred resolution.
        // Example: 1280x720 against 720 gives a minSize of 720, which qualifies. A missing width
        // gives 0, so that file is excluded.
        val mediaFilesSmallSize = mediaFiles.filter {
            val minSize = (it.width ?: 0).coerceAtMost(it.height ?: 0)
            minSize > 0 && minSize <= internetConnectionType.preferredVideoResolution
        }
        // If no file fits by size, all files are ranked by bitrate alone.
        return if (mediaFilesSmallSize.size > 0) {
            selectMediaFileByBitrateDescending(
                mediaFiles = mediaFilesSmallSize,
                maxNetworkType = internetConnectionType
            )
        } else {
            selectMediaFileByBitrateAscending(
                mediaFiles = mediaFiles,
                maxNetworkType = internetConnectionType
            )
        }
    }

    /**
     * Selects the media file among the playable files of inline linear creatives that have a duration,
     * and stores it together with its creative, duration and ad parameters.
     */
    private fun selectMedia() {
        // --- Reset state before selection attempt ---
        this.duration = null
        // Clearing everything first means a rerun that finds nothing playable leaves no trace of
        // the earlier choice.
        this.mediaUrlString = null
        this.adParameterValue = null
        this.mediaFile = null
        this.linearCreative = null
        this.isMediaSelected = false

        // The candidates are the playable files of every timed inline linear, in creative order.
        // An empty pool skips the whole block and leaves the cleared state.
        inlineAd.inLine?.creatives
            ?.mapNotNull { it.linearMediaList() }
            ?.flatten()
            ?.filter { isPlayableUrl(it.value) }
            ?.takeIf { it.isNotEmpty() }
            ?.let { playableMedias ->

                // Pre-selection logic
                val mediaFile: MediaFile? =
                    if (this.assetQuality == AssetQuality.AUTO) {
                        selectMediaFileByInternetConnectionType(
                            mediaFiles = playableMedias
                        )
                    } else {
                        selectMediaFileByQuality(
                            mediaFiles = playableMedias
                        )
                    }

                //Try first to select the preselected MediaFile
                if (mediaFile != null) {
                    // The chosen file is looked up again with ==, so the first creative holding an
                    // equal file supplies the duration, ad parameters and linearCreative.
                    inlineAd.inLine?.creatives?.let { creatives ->
                        for (creative in creatives) {
                            if (this.isMediaSelected) break

                            creative.linear?.let { linear ->
                                linear.mediaFiles?.mediaFileList?.find { it == mediaFile }
                                    ?.let { mediaFile ->
                                        this.duration = linear.duration
                                        this.mediaUrlString = mediaFile.value
                                        this.adParameterValue = linear.adParameters?.value
                                        this.mediaFile = mediaFile
                                        this.linearCreative = creative
                                        this.isMediaSelected = true
                                    }
                            }
                        }
                    }
                }

                // Otherwise take the first playable file of a linear creative with a duration
                if (!this.isMediaSelected) {
                    inlineAd.inLine?.creatives?.let { creatives ->
                        for (creative in creatives) {
                            if (this.isMediaSelected) break

                            // Creatives without a linear or a media list are passed over. Within
                            // each linear, the files are tried in document order.
                            val linear = creative.linear ?: continue
                            val mediaFileList = linear.mediaFiles?.mediaFileList ?: continue
                            for (file in mediaFileList) {
                                try {
                                    if (isPlayableUrl(file.value) && linear.duration != null) {
                                        this.duration = linear.duration
                                        this.mediaUrlString = file.value
                                        this.adParameterValue = linear.adParameters?.value
                                        this.mediaFile = file
                                        this.linearCreative = creative
                                        this.isMediaSelected = true
                                        break
                                    }
                                } catch (e: Exception) {
                                }
                            }
                        }
                    }
                }

                println("AdDataImpl::selectMediaUrlByAssetQuality: mediaUrlString = ${this.mediaUrlString}")
            }
    }

    /**
     * Selects a companion resource: first of the configured preferred type, then any
     * non-empty HTML, non-empty IFRAME or playable STATIC resource.
     */
    private fun selectBestCompanion() {
        // Inline creatives go in before wrapper creatives, so in every pass below an inline
        // companion wins over a wrapper companion.
        val creativesList = mutableListOf<Creative>()
        inlineAd.inLine?.creatives?.let { creatives ->
            creativesList.addAll(creatives)
        }
        wrapperAds.map { wrap ->
            wrap.wrapper?.creatives?.let { creatives ->
                creativesList.addAll(creatives)
            }
        }

        // 1. --- TOP PRIORITY: Honor the preferred resource type ---
        when (CompanionManager.state.options.preferredResourceType) {

            // The first non-empty HTML resource found
            AdCompanionResourceType.HTML -> {
                // Takes the first non-empty HTML string of each companion in turn. A
                // whitespace-only string counts as non-empty.
                for (creative in creativesList) {
                    val companionList = creative.companionAds?.companionList ?: continue
                    for (compVast in companionList) {
                        compVast.htmlResources?.firstOrNull { it.isNotEmpty() }?.let { html ->
                            this.companionResource = html
                            this.companionResourceType = CompanionResourceType.HTML
                            this.companionVast = compVast
                            this.companionCreative = creative
                            this.companionFound = true
                        }
                        // The flag check is repeated at each loop level so the first match ends
                        // all of them.
                        if (this.companionFound) break
                    }
                    if (this.companionFound) break
                }
            }

            // The first playable STATIC resource url
            AdCompanionResourceType.IMAGE -> {
                for (creative in creativesList) {
                    val companionList = creative.companionAds?.companionList ?: continue
                    for (compVast in companionList) {
                        val staticResources = compVast.staticResources
                        if (staticResources != null) {
                            for (resource in staticResources) {
                                // Static resources with a null value are skipped before the url is
                                // checked.
                                val url = resource.value ?: continue
                                try {
                                    if (isPlayableUrl(url)) {
                                        this.companionResource = url
                                        this.companionResourceType = CompanionResourceType.STATIC
                                        this.companionVast = compVast
                                        this.companionCreative = creative
                                        this.companionFound = true
                                        break
                                    }
                                } catch (e: Exception) {
                                }
                            }
                        }
                        if (this.companionFound) break
                    }
                    if (this.companionFound) break
                }
            }

            // The first non-empty IFRAME resource found
            AdCompanionResourceType.I_FRAME -> {
                // Same walk as the HTML pass, but over iFrameResources.
                for (creative in creativesList) {
                    val companionList = creative.companionAds?.companionList ?: continue
                    for (compVast in companionList) {
                        compVast.iFrameResources?.firstOrNull { it.isNotEmpty() }?.let { iFrame ->
                            this.companionResource = iFrame
                            this.companionResourceType = CompanionResourceType.IFRAME
                            this.companionVast = compVast
                            this.companionCreative = creative
                            this.companionFound = true
                        }
                        if (this.companionFound) break
                    }
                    if (this.companionFound) break
                }
            }

            else -> Unit
        }

        // 2. --- FALLBACK LOGIC (If no content of the preferred type was found) ---
        if (!this.companionFound) {
            // The fallback tries each companion in order, and within one companion it prefers
            // HTML, then IFRAME, then STATIC. Companion order comes first. Example: a first
            // companion with only a playable static url beats a second companion that has HTML.
            for (creative in creativesList) {
                val companionList = creative.companionAds?.companionList ?: continue
                for (compVast in companionList) {
                    // 1. Any non-empty HTML resource
                    compVast.htmlResources?.firstOrNull { it.isNotEmpty() }?.let { html ->
                        this.companionResource = html
                        this.companionResourceType = CompanionResourceType.HTML
                        this.companionVast = compVast
                        this.companionCreative = creative
                        this.companionFound = true
                    }
                    if (this.companionFound) break

                    // 2. If not found, any non-empty IFRAME resource
                    compVast.iFrameResources?.firstOrNull { it.isNotEmpty() }?.let { iFrame ->
                        this.companionResource = iFrame
                        this.companionResourceType = CompanionResourceType.IFRAME
                        this.companionVast = compVast
                        this.companionCreative = creative
                        this.companionFound = true
                    }
                    if (this.companionFound) break

                    // 3. If not found, any playable STATIC resource
                    val staticResources = compVast.staticResources
                    if (staticResources != null) {
                        for (resource in staticResources) {
                            val url = resource.value ?: continue
                            try {
                                if (isPlayableUrl(url)) {
                                    this.companionResource = url
                                    this.companionResourceType = CompanionResourceType.STATIC
                                    this.companionVast = compVast
                                    this.companionCreative = creative
                                    this.companionFound = true
                                    break
                                }
                            } catch (e: Exception) {
                            }
                        }
                    }
                    if (this.companionFound) break
                }
                if (this.companionFound) break
            }
        }
    }

    // --- Public Methods ---

    /**
     * Allows for manual setting of HTML companion content.
     */
    override fun setHtmlCompanion(htmlData: String) {
        // Replaces whatever companion was chosen. The new creative holds only this companion, and
        // it is not added to any ad, so allCompanions does not include it.
        this.companionResource = htmlData
        this.companionResourceType = CompanionResourceType.HTML
        val companionVast = CompanionVast(
            htmlResources = mutableListOf(htmlData)
        )
        this.companionVast = companionVast
        this.companionCreative = Creative(
            companionAds = CompanionAds(companionList = mutableListOf(companionVast))
        )
        this.companionFound = true
    }

    /**
     * Helpers shared by the bitrate selectors; they hold no per-instance state.
     */
    companion object {
        /** VAST bitrates are in kbit/s, the NetworkType speeds in bytes per second: 1 kbit/s = 125 B/s. */
        private val MediaFile.bytesPerSecond get() = (bitrate ?: 0) * 125

        /** The range of bitrates for low quality. */
        private val lowBitrateRange =
            0 until NetworkType.CEL_2_75G.averageDownloadSpeed

        /** The range of bitrates for medium quality. */
        private val mediumBitrateRange =
            NetworkType.CEL_2_75G.averageDownloadSpeed until NetworkType.CEL_3_5G.averageDownloadSpeed
    }
}
