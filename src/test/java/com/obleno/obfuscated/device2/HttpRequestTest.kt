/*
 * Runs HttpRequest against local servers on 127.0.0.1. A StandInServer serves a file and records a
 * POST. For failures, a JDK HttpServer answers with the status code named by the path, and a
 * socket never answers. send turns the callback into a blocking result, and code reads the
 * SDKErrorCode out of a failure.
 */
package com.obleno.obfuscated.device2

import com.ad.core.utils.ResultIO
import com.ad.core.utils.SDKError
import com.ad.core.utils.SDKError.SDKErrorCode
import com.ad.stubs.StandInServer
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test

class HttpRequestTest {
    private val localhost = InetAddress.getByName("127.0.0.1")

    /**
     * This completes a future from the execute callback, runs whileRunning on this thread while
     * the request is in flight, and then waits at most 20 s for the result.
     */
    private fun send(request: HttpRequest, whileRunning: () -> Unit = {}): ResultIO<Pair<String, Map<String, List<String>>>, Error> {
        val done = CompletableFuture<ResultIO<Pair<String, Map<String, List<String>>>, Error>>()
        request.execute { _, result -> done.complete(result) }
        whileRunning()
        return done.get(20, TimeUnit.SECONDS)
    }

    private fun code(url: String, timeoutMs: Int? = 5000) =
        (send(HttpRequest(url, HttpConstants.Method.GET, null, null, timeoutMs)).failure as SDKError).sdkErrorCode

    @Test
    fun getsFilesAndPostsBodiesToTheStandInServer() {
        val folder = Files.createTempDirectory("vast").toFile()
        File(folder, "ad.xml").writeText("<VAST version=\"4.0\"/>")
        val server = StandInServer(folder, 0).start()
        try {
            val got = send(HttpRequest("${server.baseUrl}/ad.xml", HttpConstants.Method.GET, null, null, 3000)).success!!
            assertEquals("<VAST version=\"4.0\"/>", got.first)
            // Response header names come back lower-case in the map.
            assertEquals(listOf("application/xml"), got.second["content-type"])

            val posted = send(HttpRequest("${server.baseUrl}/dynamic?x=1", HttpConstants.Method.POST,
                mapOf("ListenerID" to "l1"), "{\"a\":1}".toByteArray(), 3000))
            // A POST whose response has no body yields an empty string.
            assertEquals("", posted.success!!.first)
            val recorded = server.requests.last()
            assertEquals("POST /dynamic?x=1 {\"a\":1} [l1]",
                "${recorded.method} ${recorded.pathAndQuery} ${recorded.bodyText()} ${recorded.headers["Listenerid"]}")
        } finally {
            server.stop()
        }
    }

    @Test
    fun mapsFailuresToSdkErrorCodes() {
        val statuses = HttpServer.create(InetSocketAddress(localhost, 0), 0).apply {
            // The status is the path without its slash, so /403 answers 403, and -1 sends no body.
            createContext("/") { it.sendResponseHeaders(it.requestURI.path.drop(1).toInt(), -1); it.close() }
            start()
        }
        // Accepts connections into its backlog but never answers.
        val silent = ServerSocket(0, 10, localhost)
        try {
            val base = "http://127.0.0.1:${statuses.address.port}"
            assertEquals(SDKErrorCode.RESPONSE_403_FORBIDDEN, code("$base/403"))
            assertEquals(SDKErrorCode.RESPONSE_HTTP_STATUS_CODE_NOT_HANDLED, code("$base/500"))
            assertEquals(SDKErrorCode.MISSING_HTTP_SCHEME, code("127.0.0.1:${statuses.address.port}/403"))
            assertEquals(SDKErrorCode.MISSING_URL, code(" "))
            // Names under .invalid never resolve.
            assertEquals(SDKErrorCode.UNKNOWN_HOST, code("http://unknown-host.invalid/vast"))
            // Only 300 ms is allowed on a socket that never answers, so the read times out.
            assertEquals(SDKErrorCode.REQUEST_TIMEOUT, code("http://127.0.0.1:${silent.localPort}/vast", 300))

            val request = HttpRequest("http://127.0.0.1:${silent.localPort}/vast", HttpConstants.Method.GET, null, null, 10000)
            // The request is canceled 300 ms in, well within its 10 s timeout, so the failure is
            // REQUEST_CANCELED and not a timeout.
            val canceled = send(request) { Thread.sleep(300); request.cancel() }
            assertEquals(SDKErrorCode.REQUEST_CANCELED, (canceled.failure as SDKError).sdkErrorCode)
        } finally {
            statuses.stop(0)
            silent.close()
        }
    }
}
