/*
 * Holds a VAST Verification: the vendor, JavaScript or executable resources, tracking events and
 * parameters.
 */
package com.ad.core.adFetcher.model

data class Verification(
    var vendor: String? = null,
    var javaScriptResources: MutableList<JavaScriptResource>? = null,
    var executableResources: MutableList<ExecutableResource>? = null,
    var trackingEvents: MutableList<TrackingVerification>? = null,
    var verificationParameters: String? = null,
    var xmlString: String? = null
)
