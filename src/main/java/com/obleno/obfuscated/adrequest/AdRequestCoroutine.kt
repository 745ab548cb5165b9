/*
 * Starts the owner's ad request with this context's callback, as a suspending extension.
 */
package com.obleno.obfuscated.adrequest

internal suspend fun AdRequestContext.runAdRequest() {
	this.owner.requestAds(callback)
}
