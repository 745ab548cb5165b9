/*
 * Turns a polling POST's result into the "polling" finished or error event, then calls the owner's
 * completionBlock, with true only for a success. It runs on the HttpRequest worker thread, and a
 * failure that is not an SDKError reports a null error code.
 */
package com.obleno.obfuscated.device

import com.ad.core.utils.ResultIO
import com.ad.core.utils.SDKError
import com.obleno.obfuscated.datacollector.DataCollector
import com.obleno.obfuscated.device2.HttpRequest

/** The result of a polling POST: the finished or error event, then the poll's completion. */
internal class PollingSendResultHandler(private val owner: PollingPayloadSendHandler) :
    (HttpRequest, ResultIO<Pair<String, Map<String, List<String>>>, Error>) -> Unit {
    override fun invoke(request: HttpRequest, result: ResultIO<Pair<String, Map<String, List<String>>>, Error>) {
        if (result is ResultIO.Success) {
            DataCollector.instance.sendFinishedEvent("polling")
            owner.completionBlock(true)
        } else {
            DataCollector.instance.sendErrorEvent((result.failure as? SDKError)?.sdkErrorCode, "polling")
            owner.completionBlock(false)
        }
    }
}
