package com.obleno.obfuscated.adrequest

import com.obleno.obfuscated.manager.AdManagerImpl
import com.obleno.obfuscated.modules2.ModuleAdBridge

class AdRequestCallback(private val state: AdRequestContext) :
	(List<Number?>?, Map<String, Any?>?, Error?, Pair<String?, String?>?) -> Unit {
	override fun invoke(
		breaks: List<Number?>?,
		vastTagList: Map<String, Any?>?,
		error: Error?,
		analyticsMetaData: Pair<String?, String?>?
	) {
		// A non-null break list counts as success even if error is set; error is passed on only
		// when breaks is null.
		if (breaks != null) {
			val adManager = AdManagerImpl(breaks.toMutableList(), vastTagList)
			adManager.assetStore = state.assetStore
			adManager.analyticsData = state.owner.getAdRequest().analyticsLifecycle
			// Registration and attachment happen before the callback, so the caller receives a
			// manager already wired up.
			state.owner.registerAdManager(adManager)
			ModuleAdBridge.attachToAdBreakManager(adManager)
			state.callback(adManager, null)
		} else {
			state.callback(null, error)
		}
	}
}
