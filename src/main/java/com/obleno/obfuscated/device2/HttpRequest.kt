/*
 * Runs one request on a shared pool of daemon threads and maps each outcome to a ResultIO. execute
 * hands perform to the executor, which returns the body and headers as a Success. Any exception
 * instead becomes an SDKError through errorCode. The connection is then disconnected before the
 * completion runs. cancel may be called from any thread: it sets the flag that perform checks
 * before connecting and after reading, and it disconnects a live connection so that a blocked read
 * fails.
 */
package com.obleno.obfuscated.device2

import com.ad.core.utils.ResultIO
import com.ad.core.utils.SDKError
import java.io.InterruptedIOException
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.TreeMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One HTTP request over HttpURLConnection. [execute] runs it on a background thread and calls the
 * completion once, on that thread, with the body and the response headers, or with an [SDKError].
 * A null timeout keeps the connection's default.
 */
internal class HttpRequest(
    private val url: String,
    private val method: HttpConstants.Method,
    private val headers: Map<String, String>?,
    private val body: ByteArray?,
    private val timeoutMs: Int?
) {
    /**
     * Written by cancel on any thread and read by the worker, hence atomic.
     */
    private val canceled = AtomicBoolean(false)
    /**
     * Set by the worker and read by cancel from another thread.
     */
    @Volatile
    private var connection: HttpURLConnection? = null

    fun execute(completion: (HttpRequest, ResultIO<Pair<String, Map<String, List<String>>>, Error>) -> Unit) {
        executor.execute {
            val result: ResultIO<Pair<String, Map<String, List<String>>>, Error> = try {
                ResultIO.Success(perform())
            } catch (e: Exception) {
                ResultIO.Failure(SDKError.buildSdkError(errorCode(e), e))
            } finally {
                // Runs on success and on failure alike, before the completion.
                connection?.disconnect()
            }
            completion(this, result)
        }
    }

    /** A canceled request completes with REQUEST_CANCELED, whether or not it had started. */
    fun cancel() {
        canceled.set(true)
        connection?.disconnect()
    }

    private fun perform(): Pair<String, Map<String, List<String>>> {
        if (url.isBlank()) throw RequestException(SDKError.SDKErrorCode.MISSING_URL)
        val target = try {
            URL(url)
        } catch (e: MalformedURLException) {
            // "example.com/vast" or "localhost:8080/vast" has no scheme at all.
            throw RequestException(if (url.contains("://")) SDKError.SDKErrorCode.MALFORMED_URL else SDKError.SDKErrorCode.MISSING_HTTP_SCHEME, e)
        }
        if (target.protocol != "http" && target.protocol != "https") throw RequestException(SDKError.SDKErrorCode.MISSING_HTTP_SCHEME)
        if (target.host.isNullOrEmpty()) throw RequestException(SDKError.SDKErrorCode.MALFORMED_URL)
        if (canceled.get()) throw RequestException(SDKError.SDKErrorCode.REQUEST_CANCELED)

        val conn = target.openConnection() as HttpURLConnection
        connection = conn
        conn.requestMethod = method.name
        timeoutMs?.let {
            conn.connectTimeout = it
            conn.readTimeout = it
        }
        headers?.forEach { (key, value) -> conn.setRequestProperty(key, value) }
        body?.let {
            conn.doOutput = true
            conn.outputStream.use { out -> out.write(it) }
        }
        val status = conn.responseCode
        when {
            // A 403 gets its own code; any other status outside 200..299, such as 500, gets
            // RESPONSE_HTTP_STATUS_CODE_NOT_HANDLED.
            status == HttpURLConnection.HTTP_FORBIDDEN -> throw RequestException(SDKError.SDKErrorCode.RESPONSE_403_FORBIDDEN)
            status !in 200..299 -> throw RequestException(SDKError.SDKErrorCode.RESPONSE_HTTP_STATUS_CODE_NOT_HANDLED)
        }
        val text = conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        // Header names match in any case, as in HTTP; the status line's null key is left out.
        val responseHeaders = TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER)
        conn.headerFields.forEach { (key, values) -> if (key != null) responseHeaders[key] = values }
        // A cancel that arrives while the body is being read discards the finished response.
        if (canceled.get()) throw RequestException(SDKError.SDKErrorCode.REQUEST_CANCELED)
        return Pair(text, responseHeaders)
    }

    private fun errorCode(e: Exception): SDKError.SDKErrorCode = when {
        // Cancellation is checked first, so a read that failed because cancel disconnected is
        // reported as REQUEST_CANCELED, not as an I/O error.
        canceled.get() -> SDKError.SDKErrorCode.REQUEST_CANCELED
        e is RequestException -> e.code
        // SocketTimeoutException is an InterruptedIOException, so it must be tested first to get
        // REQUEST_TIMEOUT.
        e is SocketTimeoutException -> SDKError.SDKErrorCode.REQUEST_TIMEOUT
        e is InterruptedIOException -> SDKError.SDKErrorCode.REQUEST_INTERRUPTED
        // No connection to the host at all counts as no internet connection.
        e is UnknownHostException || e is ConnectException || e is NoRouteToHostException -> SDKError.SDKErrorCode.UNKNOWN_HOST
        // Any other I/O failure, such as a connection reset while reading, is treated as bad data
        // from the remote.
        e is IOException -> SDKError.SDKErrorCode.BAD_DATA_FROM_REMOTE
        else -> SDKError.SDKErrorCode.UNDEFINED
    }

    private class RequestException(val code: SDKError.SDKErrorCode, cause: Exception? = null) : Exception(code.name, cause)

    companion object {
        /**
         * A cached pool makes threads as needed and reuses idle ones, and daemon threads do not
         * keep the process alive.
         */
        private val executor = Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "HttpRequest").apply { isDaemon = true }
        }
    }
}
