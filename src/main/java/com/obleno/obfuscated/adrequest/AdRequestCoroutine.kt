package com.obleno.obfuscated.adrequest

/**
 * The outcome arrives through callback, not through this function's return.
 */
suspend fun AdRequestParams.runAdRequest() {
	this.owner.requestAds(request, callback)
}
