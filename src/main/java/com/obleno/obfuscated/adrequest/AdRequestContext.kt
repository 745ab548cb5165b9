package com.obleno.obfuscated.adrequest

import com.ad.core.adFetcher.AdRequestConnection
import com.ad.core.adManager.AdManager
import com.obleno.obfuscated.vast2.MacroContext

/** What an ad request's result is handed back with: its macro context, its connection and the caller's handler. */
internal class AdRequestContext(
    val macroContext: MacroContext?,
    val owner: AdRequestConnection,
    val callback: (AdManager?, Error?) -> Unit
)
