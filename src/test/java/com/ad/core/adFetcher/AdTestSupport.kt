package com.ad.core.adFetcher

import android.os.Looper
import com.ad.core.adManager.AdManager
import com.ad.stubs.StandInServer
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Shared by the request and play tests: VAST documents, a 1 s WAV, requests and waits on the main looper. */
object AdTestSupport {
    private val trackings = listOf("start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "pause", "resume", "mute", "unmute", "skip")

    /** An inline ad whose trackings, impression and error ping `t`/<event>-<id>. */
    fun inline(id: String, media: String, t: String) = "<Ad id=\"$id\"><InLine><AdSystem>S</AdSystem><AdTitle>T</AdTitle>" +
        "<Impression><![CDATA[$t/impression-$id]]></Impression><Error><![CDATA[$t/error-$id?c=[ERRORCODE]]]></Error>" +
        "<Creatives><Creative><Linear><Duration>00:00:01</Duration><TrackingEvents>" +
        trackings.joinToString("") { "<Tracking event=\"$it\"><![CDATA[$t/$it-$id]]></Tracking>" } +
        "</TrackingEvents><MediaFiles><MediaFile delivery=\"progressive\" type=\"audio/wav\" width=\"1\" height=\"1\" bitrate=\"128\">" +
        "<![CDATA[$media]]></MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad>"

    fun vast(vararg ads: String) = "<VAST version=\"4.1\">${ads.joinToString("")}</VAST>"

    /** 1 s (or [seconds]) of mono 16-bit silence at 8 kHz (or [rate]). */
    fun wav(file: File, seconds: Int = 1, rate: Int = 8000) {
        val data = 2 * rate * seconds
        val b = java.nio.ByteBuffer.allocate(44 + data).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(rate).putInt(2 * rate).putShort(2).putShort(16).put("data".toByteArray()).putInt(data)
        file.writeBytes(b.array())
    }

    /** The allow-list takes localhost (not 127.0.0.1) for the VAST URL; media stay on 127.0.0.1 (a web URL). */
    fun vastUrl(server: StandInServer, name: String) = server.baseUrl.replace("127.0.0.1", "localhost") + "/" + name

    fun await(timeoutMs: Long = 20000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    fun request(connection: AdRequestConnection, whilePending: () -> Unit = {}): Pair<AdManager?, Error?> {
        var result: Pair<AdManager?, Error?>? = null
        connection.requestAds { manager, error -> result = manager to error }
        whilePending()
        await { result != null }
        return result!!
    }

    fun request(url: String) = request(AdRequestConnection(AdRequest.Builder().withUrlString(url).build()))

    fun paths(server: StandInServer) = server.requests.map { it.pathAndQuery }
}
