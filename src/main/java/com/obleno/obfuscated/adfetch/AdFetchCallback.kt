/*
 * Receives the result of an ad fetch and hands at most one ad to the request's ad break manager,
 * always with the request's duration, its timestamp and false. A failed or empty result first
 * tries, for parsing errors that still carry the raw VAST XML, to build a minimal ad from the
 * AdVerifications inside its Extension element. If that is not possible, the request's fallback ad
 * is used, relabelled with the request's ad id. A successful result keeps only its first ad; an
 * AdDataImpl is given the request's id and placeholder inline, creative and companion objects
 * wherever they are null, while other types pass through unchanged.
 */
package com.obleno.obfuscated.adfetch

import com.ad.core.adBaseManager.internal.AdDataImpl
import com.ad.core.adFetcher.model.Ad
import com.ad.core.adFetcher.model.CompanionAds
import com.ad.core.adFetcher.model.Creative
import com.ad.core.adFetcher.model.InLine
import com.ad.core.adFetcher.model.Linear
import com.ad.core.utils.SDKError
import com.obleno.obfuscated.macros.extractAdVerifications
import com.obleno.obfuscated.modules2.AdData2
import com.obleno.obfuscated.vast.VastExtensionParser
import com.obleno.obfuscated.xml.XmlTagReader

/**
 * Implemented as a Function4 so an instance can be passed directly as the fetch callback; the
 * second argument, a map of lists keyed by Int, is never read.
 */
internal class AdFetchCallback(private val request: AdFetchRequest) :
    Function4<List<AdData2>?, Map<Int, List<String>>?, Error?, String?, Unit> {

    override fun invoke(p1: List<AdData2>?, p2: Map<Int, List<String>>?, p3: Error?, p4: String?) {
        handleResult(p1, p3, p4)
    }

    private fun handleResult(ad: List<AdData2>?, error: Error?, vastXml: String?) {
        // If there is no ad found; at least, give a fallback ad.
        if (ad.isNullOrEmpty() || error != null) {
            // Salvage is tried only when the SDK reports a parsing error and the XML is present;
            // any other error, or an empty list with no error, goes straight to the fallback ad.
            if (error is SDKError && error.sdkErrorCode == SDKError.SDKErrorCode.PARSING_ERROR && vastXml != null) {
                val adVerificationExtracted = vastXml.extractAdVerifications()
                if (adVerificationExtracted != null) {
                    try {
                        // Any exception thrown while reading the Extension element or building the
                        // ad is caught below, and control falls through to the fallback ad.
                        val extensionData =
                            XmlTagReader(adVerificationExtracted).readElement(
                                VastExtensionParser::class.java,
                                "Extension"
                            ).vastExtension
                        // The salvaged ad carries the request's id, the extracted verifications,
                        // and one creative with an empty Linear and an empty companion list, the
                        // same placeholder shape used for fetched ads below.
                        val ad =
                            Ad(
                                id = request.adId,
                                inLine = InLine(
                                    adVerifications = extensionData?.adVerifications,

                                    creatives = mutableListOf(
                                        Creative(
                                            linear = Linear(),
                                            companionAds = CompanionAds(companionList = mutableListOf())
                                        )
                                    )
                                )
                            )
                        request.manager.adBreakManager?.addAd(
                            AdDataImpl(ad.id, inlineAd = ad, wrapperAds = arrayListOf()),
                            request.duration,
                            request.timestamp,
                            false
                        )
                        // Returning here stops the fallback ad from also being queued for this
                        // request.
                        return
                    } catch (e: Exception) {
                        // Parsing failed; the fallback ad below is used
                    }
                }
            }
            // Use the fallback ad
            request.fallbackAd.id = request.adId
            // The request's own fallbackAd instance has its id overwritten in place just above
            // before being queued.
            request.manager.adBreakManager?.addAd(request.fallbackAd, request.duration, request.timestamp, false)
        } else {
            // Only the first ad is considered
            ad.firstOrNull()?.let { singleAd ->
                val adDataImpl = singleAd as? AdDataImpl
                // Only AdDataImpl results are normalised; any other AdData2 implementation is
                // queued as it came.
                if (adDataImpl != null) {
                    val data: AdDataImpl = adDataImpl
                    data.id = request.adId
                    // Each level is checked in order and only the first null level is filled,
                    // together with everything below it; for example, an inLine whose creatives
                    // list is empty gets one placeholder creative with an empty companion list.
                    if (data.inlineAd.inLine == null) {
                        data.inlineAd.inLine = InLine(
                            creatives = mutableListOf(
                                Creative(
                                    linear = Linear(),
                                    companionAds = CompanionAds(companionList = mutableListOf())
                                )
                            )
                        )
                    } else {
                        if (data.inlineAd.inLine?.creatives?.firstOrNull() == null) {
                            data.inlineAd.inLine?.creatives?.add(
                                Creative(
                                    linear = Linear(),
                                    companionAds = CompanionAds(companionList = mutableListOf())
                                )
                            )
                        } else {
                            // The first creative exists, so only its companionAds, or failing that
                            // its companionList, is replaced when null.
                            if (data.inlineAd.inLine?.creatives?.firstOrNull()?.companionAds == null) {
                                data.inlineAd.inLine?.creatives?.firstOrNull()?.companionAds =
                                    CompanionAds(companionList = mutableListOf())
                            } else {
                                if (data.inlineAd.inLine?.creatives?.firstOrNull()?.companionAds?.companionList == null) {
                                    data.inlineAd.inLine?.creatives?.firstOrNull()?.companionAds?.companionList =
                                        mutableListOf()
                                }
                            }
                        }
                    }
                    // The id was overwritten with request.adId above, so the queued ad carries the
                    // request's id whatever id the fetch returned.
                    request.manager.adBreakManager?.addAd(data, request.duration, request.timestamp, false)
                    return
                } else {
                    // Other ad types are passed on unchanged
                    request.manager.adBreakManager?.addAd(singleAd, request.duration, request.timestamp, false)
                    return
                }
            }
        }
    }
}
