package com.obleno.obfuscated.vast2

import com.ad.core.utils.ResultIO
import com.obleno.obfuscated.device2.HttpConstants
import com.obleno.obfuscated.device2.HttpRequest
import com.obleno.obfuscated.macros.replaceMacros
import com.obleno.obfuscated.modules2.AdManager2

/**
 * Fires tracking and click-tracking URLs: expands their VAST macros, then GETs them. The
 * completion gets whether the server answered 2xx, and the URL as sent.
 */
internal object ClickTrackingSender {

    /**
     * The macros come from the manager's request context, overridden by [macroContext] where that
     * one is set.
     */
    fun track(
        urlString: String,
        adManager: AdManager2?,
        macroContext: MacroContext? = null,
        completion: ((Boolean, String) -> Unit)? = null
    ) {
        val context = MacroContext()
        adManager?.macroContext()?.let { context.merge(it) }
        macroContext?.let { context.merge(it) }
        SessionManager.send(urlString, context, completion)
    }

    /** Holds the requests in flight, so that an SDK reset can cancel them. */
    object SessionManager {
        private const val TIMEOUT_MS = 10000
        private val requests = mutableListOf<HttpRequest>()

        fun send(urlString: String, macroContext: MacroContext?, completion: ((Boolean, String) -> Unit)?) {
            val url = urlString.replaceMacros(macroContext)
            val request = HttpRequest(url, HttpConstants.Method.GET, null, null, TIMEOUT_MS)
            synchronized(requests) { requests.add(request) }
            request.execute { sent, result ->
                synchronized(requests) { requests.remove(sent) }
                completion?.invoke(result is ResultIO.Success, url)
            }
        }

        fun reset() {
            synchronized(requests) {
                requests.forEach { it.cancel() }
                requests.clear()
            }
        }
    }
}
