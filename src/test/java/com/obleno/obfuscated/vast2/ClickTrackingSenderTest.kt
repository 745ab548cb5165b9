package com.obleno.obfuscated.vast2

import com.ad.stubs.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ClickTrackingSenderTest {
    @Test
    fun firesTheExpandedUrlAtTheServer() {
        // No folder is given, since only the request log is needed, and port 0 picks a free port.
        val server = StandInServer(null, 0).start()
        try {
            // The callback completes this future. get() waits up to 10 s, so a callback that never
            // comes fails with a timeout.
            val sent = CompletableFuture<Pair<Boolean, String>>()
            ClickTrackingSender.track("${server.baseUrl}/click?t=[TRANSACTIONID]", null, MacroContext(transactionId = "tx1")) { ok, url -> sent.complete(ok to url) }
            assertEquals(true to "${server.baseUrl}/click?t=tx1", sent.get(10, TimeUnit.SECONDS))
            assertEquals(listOf("GET /click?t=tx1"), server.requests.map { "${it.method} ${it.pathAndQuery}" })
        } finally { server.stop() }
    }
}
