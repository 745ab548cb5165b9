package com.obleno.obfuscated.adrequest

import com.obleno.obfuscated.manager.AdManagerImpl
import com.obleno.obfuscated.modules2.AdData2
import com.obleno.obfuscated.modules2.ModuleAdBridge

internal class AdRequestCallback(private val state: AdRequestContext) :
	(List<AdData2>?, Map<Int, List<String>>?, Error?, Pair<String, Map<String, List<String>>>?) -> Unit {
	override fun invoke(
		breaks: List<AdData2>?,
		vastTagList: Map<Int, List<String>>?,
		error: Error?,
		analyticsMetaData: Pair<String, Map<String, List<String>>>?
	) {
		// A non-null break list counts as success even if error is set; error is passed on only
		// when breaks is null.
		if (breaks != null) {
			val adManager = AdManagerImpl(breaks.toMutableList(), vastTagList)
			adManager.requestMacroContext = state.assetStore
			adManager.analyticsData = state.owner.adRequest.analyticsLifecycle
			// Registration and attachment happen before the callback, so the caller receives a
			// manager already wired up.
			state.owner.reportManagerCreated(adManager)
			ModuleAdBridge.attachToAdManager(adManager)
			state.callback(adManager, null)
		} else {
			state.callback(null, error)
		}
	}
}
