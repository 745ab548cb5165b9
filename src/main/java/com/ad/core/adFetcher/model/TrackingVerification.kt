/*
 * Holds a Tracking entry of a VAST Verification: its event and URL.
 */
package com.ad.core.adFetcher.model

data class TrackingVerification(
    var event: String? = null,
    var value: String? = null,
    var xmlString: String? = null
)
