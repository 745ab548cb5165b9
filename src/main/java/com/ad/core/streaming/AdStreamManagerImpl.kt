package com.ad.core.streaming

import com.ad.core.adBaseManager.AdPlayer
import com.obleno.obfuscated.metadata.MetadataParser

/**
 * The stream manager an app creates: the stream's "adwData=" metadata is parsed with
 * MetadataParser; an item with a duration starts or extends an ad break whose ad is requested
 * from the item's URL, and an item with a companion gives that ad its HTML companion.
 */
class AdStreamManagerImpl(settings: AdManagerStreamingSettings? = null) : AdStreamManager(settings) {

    private val metadataParser = MetadataParser()

    override fun onMetadataFromPlayer(metadataList: List<AdPlayer.MetadataItem>, metadataTimestamp: Long) {
        metadataParser.parseMetadata(metadataList) { details ->
            if (details.duration > 0.0) {
                adBreakDetected(details.interactiveUrl, details.adId, details.duration, metadataTimestamp)
            }
            val adId = details.adId
            val html = details.companionHtml
            if (adId != null && html != null) {
                companionDetected(adId, html)
            }
        }
    }
}
