/*
 * Turns player metadata into an AdDetails value. parseMetadata finds the first item whose value
 * starts with "adwData=", base64-decodes its comma-separated segments and routes each one by key:
 * duration goes to parseDuration, and ctx goes to parseContext. parseContext removes any gzip
 * layer and hands the text to parseSegments, which separates the "|i:" context part from the
 * companion parts and returns both as a pair. Results leave only through the callback, which runs
 * at most once per call, and no state is kept between calls.
 */
package com.obleno.obfuscated.metadata

import android.util.Base64
import com.ad.core.adBaseManager.AdPlayer
import com.obleno.obfuscated.addetails.AdDetails
import com.obleno.obfuscated.macros.decodeBase64
import com.obleno.obfuscated.macros.gunzipToString

internal class MetadataParser {
    fun parseMetadata(
        metadataList: List<AdPlayer.MetadataItem>,
        completionBlock: (AdDetails) -> Unit
    ) {
        for (metadataItem in metadataList) {
            if (metadataItem.value.startsWith("adwData=")) {

                // Drops the 8-character "adwData=" prefix; mapNotNull skips any segment whose
                // decode yields null.
                val splitString = metadataItem.value.substring(8)
                val segments =  splitString.split(",").filter { it.isNotEmpty() }
                val decodedList = segments.mapNotNull { it.decodeBase64() }
                var duration = 0.0
                var adId: String? = null
                var czId: String? = null
                var interactiveUrl: String? = null
                var oblenoContext: String? = null
                var companionHtml: String? = null

                for (segment in decodedList) {
                    // The checks run in this order, so a segment containing several keys goes to
                    // the first match, and a repeated key overwrites the earlier value. Each
                    // substring offset equals its key's length, so each key is expected to start
                    // its segment.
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
                            // The pair's first value becomes interactiveUrl and its second the
                            // companion HTML, while the raw text after "ctx=" is kept undecoded as
                            // oblenoContext.
                            parseContext(segment).apply {
                                interactiveUrl = first
                                companionHtml = second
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
                        companionHtml != null,
                        companionHtml
                    )
                )
                // Only the first matching item is parsed; if no item matches, the callback is
                // never called.
                return

            }
        }
    }

    /**
     * Any decode or gunzip failure yields (null, null).
     */
    fun parseContext(segment: String): Pair<String?, String?> {
        val string = segment.substring(4)

        // A "gzip_" payload is decoded twice: decodeBase64 yields base64 text, and Base64.decode
        // with default flags turns that text into gzip bytes.
        if (string.startsWith("gzip_")) {
            val zippedBase64 = string.substring(5)
            val zipped = zippedBase64.decodeBase64() ?: return Pair(null, null)
            val buffer = try {
                Base64.decode(zipped, 0)
            } catch (exception: IllegalArgumentException) {
                null
            }
            val unzipped = if (buffer != null) {
                buffer.gunzipToString()
            } else {
                null
            } ?: return Pair(null, null)


            return parseSegments(unzipped)

        } else {
            val decoded = string.decodeBase64() ?: return Pair(null, null)

            return parseSegments(decoded)

        }
    }

    /**
     * Parts are split on "^". Parts containing "|i:" carry context, and the other parts are the
     * companion HTML (null when there is none). The companion is kept even when decoding fails.
     */
    fun parseSegments(segmentRaw: String): Pair<String?, String?> {
        var companionHtml: String? = null


        // Example: "hello^|i:X" yields companion "hello" and the context decoded from "X". When
        // several parts hold "|i:", only the first is used, and companion parts are rejoined with
        // "^" in their original order.
        val segments = segmentRaw.split("^").filter { it.isNotEmpty() }
        val metadataSegments = segments.filter { it.contains("|i:") }
        val companionSegments = segments.filter { !it.contains("|i:") }
        if (companionSegments.isNotEmpty()) {
            companionHtml = companionSegments.joinToString("^")
        }
        if (metadataSegments.isNotEmpty()) {
            // substring(3) removes the "|i:" marker, so the marker is expected at the start of the
            // part.
            val contextSegment = metadataSegments[0].substring(3)

            if (contextSegment.startsWith("gzip_")) {
                val zippedBase64 = contextSegment.substring(5)
                val zipped = zippedBase64.decodeBase64() ?: return Pair(null, companionHtml)
                val buffer = try {
                    Base64.decode(zipped, 0)
                } catch (exception: IllegalArgumentException) {
                    null
                }
                val unzipped = if (buffer != null) {
                    buffer.gunzipToString()
                } else {
                    null
                }
                return Pair(unzipped, companionHtml)
            } else {
                val decoded = contextSegment.decodeBase64()
                return Pair(decoded, companionHtml)

            }

        }
        return Pair(null, companionHtml)
    }

    /**
     * Strips "duration=" and reads whole milliseconds, so "duration=15000" gives 15.0, while a
     * non-integer such as "1.5" gives 0.0.
     */
    fun parseDuration(duration: String): Double {
        val string = duration.substring(9)
        val int = string.toIntOrNull() ?: 0
        return int.toDouble() / 1000.0
    }

    companion object
}
