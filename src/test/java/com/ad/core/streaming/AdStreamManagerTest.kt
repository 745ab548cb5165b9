package com.ad.core.streaming

import android.net.Uri
import android.os.Looper
import com.ad.core.adBaseManager.AdBaseManager
import com.ad.core.adBaseManager.AdBaseManagerAdapter
import com.ad.core.adBaseManager.AdBaseManagerListener
import com.ad.core.adBaseManager.AdData
import com.ad.core.adBaseManager.AdEvent
import com.ad.core.adBaseManager.AdPlayer
import com.ad.stubs.StandInServer
import com.obleno.obfuscated.context.SdkContext
import com.obleno.obfuscated.modules2.AdData2
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.time.Duration
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdStreamManagerTest {
    private lateinit var server: StandInServer
    private val base get() = server.baseUrl
    private val ended = mutableListOf<AdBaseManager>()
    private val events = mutableListOf<AdEvent.Type>()
    private val adapter = object : AdBaseManagerAdapter {
        override fun urlsForImpression(adBaseManager: AdBaseManager, adData: AdData) = listOf("$base/adapter-imp")
    }
    private val breakListener = object : AdBaseManagerListener {
        override fun onEventReceived(adBaseManager: AdBaseManager, event: AdEvent) { events.add(event.type) }
        override fun onEventErrorReceived(adBaseManager: AdBaseManager, ad: AdData?, error: Error) {}
    }
    private val streamListener = object : AdStreamManager.Listener {
        override fun onMetadataChanged(adStreamManager: AdStreamManager, metadataItem: AdPlayer.MetadataItem) {}
        override fun adBreakStarted(adStreamManager: AdStreamManager, adBaseManager: AdBaseManager) {
            adBaseManager.setAdapter(adapter); adBaseManager.setListener(breakListener)
        }
        override fun adBreakEnded(adStreamManager: AdStreamManager, adBaseManager: AdBaseManager) { ended.add(adBaseManager) }
        override fun willStartPlayingUrl(adStreamManager: AdStreamManager, url: Uri) {}
        override fun didPausePlayingUrl(adStreamManager: AdStreamManager, url: Uri) {}
        override fun didResumePlayingUrl(adStreamManager: AdStreamManager, url: Uri) {}
        override fun didFinishPlayingUrl(adStreamManager: AdStreamManager, url: Uri) {}
        override fun onError(adStreamManager: AdStreamManager, error: Error) {}
    }

    @Before
    fun start() {
        val folder = Files.createTempDirectory("stream").toFile()
        listOf("one.wav", "two.wav").forEach { File(folder, it).writeBytes(wav(10)) }
        server = StandInServer(folder, 0).start()
        File(folder, "vast.xml").writeText("""<VAST version="4.1"><Ad id="v1"><InLine><AdSystem>S</AdSystem><AdTitle>T</AdTitle>
            <Impression><![CDATA[$base/imp]]></Impression><Creatives><Creative><Linear><Duration>00:00:02</Duration>
            <MediaFiles><MediaFile delivery="progressive" type="audio/wav"><![CDATA[$base/one.wav]]></MediaFile></MediaFiles>
            </Linear></Creative></Creatives></InLine></Ad></VAST>""")
        SdkContext.initialize(RuntimeEnvironment.getApplication())
    }

    @After
    fun stop() {
        server.stop()
        SdkContext.reset()
    }

    /** 16-bit mono PCM silence at 8 kHz. */
    private fun wav(seconds: Int): ByteArray {
        val data = 16000 * seconds
        return ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data).array()
    }

    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())

    /** An "adwData=" value as the stream carries it: Base64 segments, each followed by ','. */
    private fun adwData(vararg segments: String) = "adwData=" + segments.joinToString("") { b64(it) + "," }

    private fun paths() = server.requests.map { it.pathAndQuery }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; requests: ${paths()}" }
            // The fake clock moves a little each round, so the player's own thread gets on too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(20)
        }
    }

    @Test
    fun metadataBreakFetchesItsAdWithCompanionAndEndsWithTheCountdown() {
        val manager = AdStreamManagerImpl()
        manager.addListener(streamListener)
        manager.play("$base/one.wav")
        waitFor("the stream") { manager.player.status() == AdPlayer.Status.PLAYING }

        manager.playerListener.onMetadata(listOf(AdPlayer.MetadataItem("title",
            adwData("duration=5000", "adId=ad1", "ctx=" + b64("<p>first</p>^|i:" + b64("$base/vast.xml"))))))
        waitFor("the break's ad") { manager.currentAdBaseManager?.ads?.isNotEmpty() == true }
        val ad = manager.currentAdBaseManager!!.ads.single() as AdData2
        assertEquals("ad1", ad.id)
        assertEquals("<p>first</p>", ad.companionResource)
        waitFor("the impression") { "/adapter-imp" in paths() }
        assertTrue(paths().contains("/vast.xml"))

        // A later item with only a companion for the same ad replaces its HTML.
        manager.playerListener.onMetadata(listOf(AdPlayer.MetadataItem("title",
            adwData("adId=ad1", "ctx=" + b64("<p>second</p>")))))
        waitFor("the update") { AdEvent.Type.State.AdUpdated in events }
        assertEquals("<p>second</p>", ad.companionResource)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500))
        assertEquals(1, ended.size)
        assertEquals(null, manager.currentAdBaseManager)
        assertTrue(events.indexOf(AdEvent.Type.State.AllAdsCompleted) > events.indexOf(AdEvent.Type.State.DidStartPlaying))
    }

    @Test
    fun playingAnotherUrlReplacesTheStream() {
        // The Builder enables the player's queue, where the new URL used to go in behind the old one.
        val manager = AdStreamManagerImpl(AdManagerStreamingSettings.Builder().build())
        manager.play("$base/one.wav")
        waitFor("the first stream") { "/one.wav" in paths() }
        manager.play("$base/two.wav")
        waitFor("the second stream") { "/two.wav" in paths() }
    }
}
