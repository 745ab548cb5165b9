/*
 * Holds a VAST Extension: its type, value and any ad verifications.
 */
package com.ad.core.adFetcher.model

data class VastExtension(
    var type: String? = null,
    var value: String? = null,
    var adVerifications: MutableList<Verification>? = null,
    var xmlString: String? = null
)
