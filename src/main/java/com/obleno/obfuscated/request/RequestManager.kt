/*
 * Runs HTTP GET requests through HttpRequest and forwards click-tracking sends to
 * ClickTrackingSender.SessionManager. The requests list holds each GET from just before execute
 * until its completion, guarded by lock, and the entry is removed before completionHandler runs.
 */
package com.obleno.obfuscated.request

import com.ad.core.utils.ResultIO
import com.obleno.obfuscated.device2.HttpConstants
import com.obleno.obfuscated.device2.HttpRequest
import com.obleno.obfuscated.vast2.ClickTrackingSender
import com.obleno.obfuscated.vast2.MacroContext
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class RequestManager : Marker {
    var requests = mutableListOf<HttpRequest>()
    val lock = ReentrantLock()

    fun enqueue(urlString: String, timeOut: Double?, completionHandler: (ResultIO<Pair<String, Map<String, List<String>>>, Error>) -> Unit) {
        var adTimeOut: Int? = null

        // A timeout in seconds becomes whole milliseconds, truncated: 1.5 gives 1500 and 0.0004
        // gives 0; null passes no timeout to HttpRequest.
        if (timeOut != null) {
            // adTimeOut precision is milliseconds
            adTimeOut = (timeOut * 1000).toInt()
        }
        val httpRequest = HttpRequest(urlString, HttpConstants.Method.GET, null, null, adTimeOut)
        lock.withLock {
            httpRequest.let {
                requests.add(it)
            }
        }
        httpRequest.execute { httpReq: HttpRequest, result: ResultIO<Pair<String, Map<String, List<String>>>, Error> ->
            lock.withLock {
                httpReq.let {
                    requests.remove(httpReq)
                }
            }
            completionHandler(result)
        }
    }

    /**
     * The handler is optional; when it is null the send still happens and its result is dropped.
     */
    fun enqueue(urlString: String, macroContext: MacroContext?, completionHandler: ((Boolean, String) -> Unit)?) {
        ClickTrackingSender.SessionManager.send(urlString, macroContext) { success, urlString ->
            completionHandler?.invoke(success, urlString)
        }
    }


}
