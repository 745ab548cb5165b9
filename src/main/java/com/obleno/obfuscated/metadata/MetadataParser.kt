package com.obleno.obfuscated.metadata

import android.util.Base64
import com.ad.core.adBaseManager.AdPlayer
import com.obleno.obfuscated.addetails.AdDetails
import com.obleno.obfuscated.macros.decodeBase64
import com.obleno.obfuscated.macros.gunzipToString

/**
 * Reads ad details from player metadata whose value starts with "adwData=".
 */
internal class MetadataParser {
    fun parseMetadata(
        metadataList: List<AdPlayer.MetadataItem>,
        completionBlock: (AdDetails) -> Unit
    ) {
        // Only the first matching item is used. If none match, completionBlock is never called.
        for (metadataItem in metadataList) {
            if (metadataItem.value.startsWith("adwData=")) {

                // Skips the 8-character "adwData=" prefix. The rest is comma-separated Base64
                // segments, and undecodable ones are dropped.
                val splitString = metadataItem.value.substring(8)
                val segments =  splitString.split(",").filter { it.isNotEmpty() }
                val decodedList = segments.mapNotNull { decodeBase64(it) }
                var duration = 0.0
                var adId: String? = null
                var czId: String? = null
                var interactiveUrl: String? = null
                var oblenoContext: String? = null
                var hasCompanion = false

                for (segment in decodedList) {
                    // Keys are found with contains but cut by fixed length, so each key must lead
                    // its segment. A later segment with the same key overwrites an earlier one.
                    when {
                        segment.contains("duration=") -> {
                            duration = parseDuration(segment)
                        }
                        segment.contains("czid=") -> {
                            czId = segment.substring(5)
                        }
                        segment.contains("adId=") -> {
                            adId = segment.substring(5)
                        }
                        segment.contains("ctx=") -> {
                            parseContext(segment).apply {
                                interactiveUrl = first
                                hasCompanion  = second
                            }
                            oblenoContext = segment.substring(4)
                        }
                    }
                }

                completionBlock(
                    AdDetails(
                        duration,
                        adId,
                        czId,
                        interactiveUrl,
                        oblenoContext,
                        hasCompanion
                    )
                )
                return

            }
        }
    }

    /**
     * Any decode or gunzip failure yields (null, false).
     */
    fun parseContext(segment: String): Pair<String?, Boolean> {
        val string = segment.substring(4)

        if (string.startsWith("gzip_")) {
            // A "gzip_" payload is Base64 text wrapping Base64 of gzip bytes, so it is decoded
            // twice before unzipping.
            val zippedBase64 = string.substring(5)
            val zipped = decodeBase64(zippedBase64) ?: return Pair(null, false)
            val buffer = try {
                Base64.decode(zipped, 0)
            } catch (exception: IllegalArgumentException) {
                null
            }
            val unzipped = if (buffer != null) {
                gunzipToString(buffer)
            } else {
                null
            } ?: return Pair(null, false)


            return parseSegments(unzipped)

        } else {
            val decoded = decodeBase64(string) ?: return Pair(null, false)

            return parseSegments(decoded)

        }
    }

    /**
     * Parts are split on "^". Parts containing "|i:" carry context, and any other part marks a
     * companion. The companion flag is kept even when decoding fails.
     */
    fun parseSegments(segmentRaw: String): Pair<String?, Boolean> {
        var hasCompanion = false


        val segments = segmentRaw.split("^").filter { it.isNotEmpty() }
        val metadataSegments = segments.filter { it.contains("|i:") }
        val companionSegments = segments.filter { !it.contains("|i:") }
        if (companionSegments.isNotEmpty()) {
            hasCompanion = true
        }
        if (metadataSegments.isNotEmpty()) {
            // Only the first context part is used. Its first three characters, the "|i:" marker,
            // are dropped.
            val contextSegment = metadataSegments[0].substring(3)

            if (contextSegment.startsWith("gzip_")) {
                val zippedBase64 = contextSegment.substring(5)
                val zipped = decodeBase64(zippedBase64) ?: return Pair(null, hasCompanion)
                val buffer = try {
                    Base64.decode(zipped, 0)
                } catch (exception: IllegalArgumentException) {
                    null
                }
                val unzipped = if (buffer != null) {
                    gunzipToString(buffer)
                } else {
                    null
                }
                return Pair(unzipped, hasCompanion)
            } else {
                val decoded = decodeBase64(contextSegment)
                return Pair(decoded, hasCompanion)

            }

        }
        return Pair(null, hasCompanion)
    }

    /**
     * Milliseconds after "duration=" become seconds, e.g. "duration=15000" gives 15.0.
     * Non-integers give 0.0.
     */
    fun parseDuration(duration: String): Double {
        val string = duration.substring(9)
        val int = string.toIntOrNull() ?: 0
        return int.toDouble() / 1000.0
    }

    companion object
}
