package com.obleno.obfuscated.adrequest

import com.obleno.obfuscated.manager.AdManagerImpl
import com.obleno.obfuscated.modules2.AdData2
import com.obleno.obfuscated.modules2.ModuleAdBridge

internal class AdRequestCallback(private val state: AdRequestContext) :
	(List<AdData2>?, Map<Int, List<String>>?, Error?, Pair<String, Map<String, List<String>>>?) -> Unit {
	override fun invoke(
		ads: List<AdData2>?,
		noAdErrors: Map<Int, List<String>>?,
		error: Error?,
		response: Pair<String, Map<String, List<String>>>?
	) {
		// A non-null ad list counts as success even if error is set; error is passed on only
		// when ads is null.
		if (ads != null) {
			val adManager = AdManagerImpl(ads.toMutableList(), noAdErrors)
			adManager.requestMacroContext = state.macroContext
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
