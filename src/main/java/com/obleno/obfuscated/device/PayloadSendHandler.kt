/*
 * Receives the outcome of payload serialization together with headers and a body, and on success
 * POSTs the body to the upload target's URL joined with "dynamic", reporting a finished or error
 * event to DataCollector. When serialization failed, it reports BAD_DATA_AFTER_SERIALIZATION and
 * sends no request. Either way, target.completionBlock receives the result exactly once.
 */
package com.obleno.obfuscated.device

import com.ad.core.utils.ResultIO
import com.ad.core.utils.SDKError
import com.obleno.obfuscated.datacollector.DataCollector
import com.obleno.obfuscated.device2.HttpRequest
import com.obleno.obfuscated.device2.HttpConstants
import com.obleno.obfuscated.util.concatStrings

internal class PayloadSendHandler(val target: DynamicSensorCollector.UploadTarget) : (Boolean, Map<String, String>, ByteArray) -> Unit {
    override fun invoke(
        serialized: Boolean,
        headers: Map<String, String>,
        body: ByteArray
    ) {
        if (serialized) {
            val url = StringBuilder().concatStrings(target.url, "dynamic")
            HttpRequest(url, HttpConstants.Method.POST, headers, body, 60000)
                .execute { _, result ->
                    val finished: Boolean

                    when (result) {
                        is ResultIO.Success -> {
                            finished = true
                            DataCollector.instance.sendFinishedEvent("dynamic")
                        }
                        else -> {
                            finished = false
                            // Only SDKError failures carry a code; any other failure reports a
                            // null code.
                            val code = (result.failure as? SDKError)?.sdkErrorCode

                            DataCollector.instance.sendErrorEvent(code, "dynamic")
                        }
                    }

                    // Runs after the event is sent, with true only for ResultIO.Success.
                    target.completionBlock(finished)
                }
        }

        else {
            DataCollector.instance.sendErrorEvent(SDKError.SDKErrorCode.BAD_DATA_AFTER_SERIALIZATION, "dynamic")

            target.completionBlock(false)
        }
    }
}
