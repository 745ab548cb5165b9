package com.ad.core.streaming

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Looper
import com.ad.core.AdSDK
import com.ad.core.adBaseManager.AdBaseManager
import com.ad.core.adBaseManager.AdBaseManagerAdapter
import com.ad.core.adBaseManager.AdBaseManagerListener
import com.ad.core.adBaseManager.AdData
import com.ad.core.adBaseManager.AdEvent
import com.ad.core.adBaseManager.AdPlayer
import com.ad.stubs.StandInServer
import com.obleno.interactivead.config.ConfigInteractiveAd
import com.obleno.obfuscated.detection.BaseDetector
import com.obleno.obfuscated.manager2.InteractivityManager
import com.obleno.obfuscated.modules2.AdData2
import com.obleno.obfuscated.zcconfig.ZcConfigManager
import com.obleno.obfuscated.zcconfig.configUrlFormat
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
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class AdStreamManagerTest {
    /**
     * Both are assigned in start, which runs before each test, hence lateinit.
     */
    private lateinit var server: StandInServer
    private lateinit var folder: File
    /**
     * A getter rather than a stored value, because server is only assigned once start has run.
     */
    private val base get() = server.baseUrl
    private val ended = mutableListOf<AdBaseManager>()
    private val events = mutableListOf<AdEvent.Type>()
    private val adapter = object : AdBaseManagerAdapter {
        // Every ad gets this one extra impression URL, and its request at /adapter-imp shows that
        // the break's impression was sent.
        override fun urlsForImpression(adBaseManager: AdBaseManager, adData: AdData) = listOf("$base/adapter-imp")
    }
    private val breakListener = object : AdBaseManagerListener {
        override fun onEventReceived(adBaseManager: AdBaseManager, event: AdEvent) { events.add(event.type) }
        override fun onEventErrorReceived(adBaseManager: AdBaseManager, ad: AdData?, error: Error) {}
    }
    private val streamListener = object : AdStreamManager.Listener {
        override fun onMetadataChanged(adStreamManager: AdStreamManager, metadataItem: AdPlayer.MetadataItem) {}
        // The adapter and listener are installed as soon as a break starts, so they are in place
        // before its ad's impression and playback events.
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
        folder = Files.createTempDirectory("stream").toFile()
        // The two stream files run 10 s each, and the extended ad's media runs 1 s.
        listOf("one.wav", "two.wav").forEach { File(folder, it).writeBytes(wav(10)) }
        File(folder, "ext.wav").writeBytes(wav(1))
        server = StandInServer(folder, 0).start()
        File(folder, "vast.xml").writeText(vast(""))
        // The remote config turns the interactive module on.
        File(folder, "inst.json").writeText("""{"modules": {"interactiveAd": {"enabled": true}}}""")
        configUrlFormat = "$base/%s.json"
        AdSDK.initialize(RuntimeEnvironment.getApplication(), "inst", "player")
        // The config is fetched asynchronously after initialize, so the tests start only once
        // interactiveAd is seen enabled in the fetched config.
        waitFor("the config") { (ZcConfigManager.config.modules["interactiveAd"] as? ConfigInteractiveAd)?.enabled == true }
    }

    @After
    fun stop() {
        AdSDK.release()
        server.stop()
    }

    /**
     * The given markup goes inside InLine after the creatives; the linear has a 2 s duration and
     * plays one.wav.
     */
    private fun vast(extensions: String) = """<VAST version="4.1"><Ad id="v1"><InLine><AdSystem>S</AdSystem><AdTitle>T</AdTitle>
            <Impression><![CDATA[$base/imp]]></Impression><Creatives><Creative><Linear><Duration>00:00:02</Duration>
            <MediaFiles><MediaFile delivery="progressive" type="audio/wav"><![CDATA[$base/one.wav]]></MediaFile></MediaFiles>
            </Linear></Creative></Creatives>$extensions</InLine></Ad></VAST>"""

    /** The ad server's allow-list takes localhost, not 127.0.0.1. */
    private fun vastUrl(name: String) = base.replace("127.0.0.1", "localhost") + "/" + name

    /** 16-bit mono PCM silence at 8 kHz. */
    private fun wav(seconds: Int): ByteArray {
        // The data rate is 16000 bytes per second (8000 samples of 2 bytes), so 10 s gives 160000
        // bytes after the 44-byte header.
        val data = 16000 * seconds
        // The header fields are the RIFF size 36 + data, a 16-byte fmt chunk, PCM format 1, one
        // channel, 8000 Hz, byte rate 16000, block align 2 and 16 bits per sample.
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
        // There is a 15 s wall-clock limit, and on timeout the message lists every request the
        // server has seen so far.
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
        // The stream counts as started once the server logs a request for one.wav.
        manager.play("$base/one.wav")
        waitFor("the stream") { "/one.wav" in paths() }

        // The segments give a 5 s break, ad ad1, and a ctx holding the companion HTML, then ^|i:
        // and the Base64 VAST URL.
        manager.playerListener.onMetadata(listOf(AdPlayer.MetadataItem("title",
            adwData("duration=5000", "adId=ad1", "ctx=" + b64("<p>first</p>^|i:" + b64(vastUrl("vast.xml")))))))
        // The break's manager only gets ads once the VAST at that URL has been fetched and parsed.
        waitFor("the break's ad") { manager.currentAdBaseManager?.ads?.isNotEmpty() == true }
        val ad = manager.currentAdBaseManager!!.ads.single() as AdData2
        assertEquals("ad1", ad.id)
        // companionResource takes the HTML before the ^|i: marker, not the VAST URL after it.
        assertEquals("<p>first</p>", ad.companionResource)
        // The adapter's impression URL is requested once the break's ad plays.
        waitFor("the impression") { "/adapter-imp" in paths() }
        assertTrue(paths().contains("/vast.xml"))

        // A later item with only a companion for the same ad replaces its HTML.
        manager.playerListener.onMetadata(listOf(AdPlayer.MetadataItem("title",
            adwData("adId=ad1", "ctx=" + b64("<p>second</p>")))))
        waitFor("the update") { AdEvent.Type.State.AdUpdated in events }
        assertEquals("<p>second</p>", ad.companionResource)

        // Advancing the fake clock 5.5 s passes the 5 s break duration, so the countdown ends the
        // break without more metadata.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500))
        assertEquals(1, ended.size)
        assertEquals(null, manager.currentAdBaseManager)
        // AllAdsCompleted must come after DidStartPlaying, so the countdown ends the break only
        // after its ad started.
        assertTrue(events.indexOf(AdEvent.Type.State.AllAdsCompleted) > events.indexOf(AdEvent.Type.State.DidStartPlaying))
    }

    @Test
    fun playingAnotherUrlReplacesTheStream() {
        // The Builder enables the player's queue, where the new URL used to go in behind the old one.
        val manager = AdStreamManagerImpl(AdManagerStreamingSettings.Builder().build())
        manager.play("$base/one.wav")
        waitFor("the first stream") { "/one.wav" in paths() }
        // The second play comes while one.wav is still playing, and the test passes only if
        // two.wav is then requested.
        manager.play("$base/two.wav")
        waitFor("the second stream") { "/two.wav" in paths() }
    }

    @Test
    fun shakeDuringAStreamBreakPlaysTheExtendedAdInPlaceOfTheStream() {
        val sensors = RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // The accelerometer is added to the shadow SensorManager, so the shake detector has a
        // sensor to register with.
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        // The minimum delay of 5000 µs matches the 5 ms between the events sent below.
        shadowOf(accelerometer).setMinDelay(5000)
        shadowOf(sensors).addSensor(accelerometer)
        // The interactive event pairs a SHAKE method, with extendableTimeInMillis -1, with a
        // PLAY_MEDIA_FILE action for ext.wav lasting 1000 ms. It is URL-encoded into the
        // Extension's CDATA.
        val event = """{"events":[{"method":{"id":"SHAKE","params":{"extendableTimeInMillis":-1}},""" +
            """"action":{"id":"PLAY_MEDIA_FILE","params":{"mediaFile":"$base/ext.wav","mediaFileDuration":1000}}}]}"""
        File(folder, "iad.xml").writeText(vast("""<Extensions><Extension type="interactiveAd"><![CDATA[${Uri.encode(event)}]]></Extension></Extensions>"""))
        val manager = AdStreamManagerImpl()
        manager.addListener(streamListener)
        manager.play("$base/one.wav")
        waitFor("the stream") { "/one.wav" in paths() }

        manager.playerListener.onMetadata(listOf(AdPlayer.MetadataItem("title",
            adwData("duration=60000", "adId=ad1", "ctx=" + b64("^|i:" + b64(vastUrl("iad.xml")))))))
        // The shake can only be seen once the one interactive's BaseDetector has registered its
        // sensor listener.
        waitFor("the detector") {
            (InteractivityManager.interactives.values.flatMap { it.values.flatten() }.singleOrNull()?.detector as? BaseDetector)?.registered == true
        }
        // Timestamps are in nanoseconds, 5 ms apart, so the 100 events span 0.5 s, each reading 20
        // on the z axis and 0 on x and y.
        var time = 0L
        repeat(100) {
            time += 5_000_000
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(floatArrayOf(0f, 0f, 20f)).setTimestamp(time).build())
        }
        // A request for ext.wav shows that the shake was detected and the action started the
        // extended ad's media.
        waitFor("the extended ad's media") { "/ext.wav" in paths() }
        assertTrue(manager.isPlayingExtendedAd)
        // The break ends when the extended ad's media ends, long before its 60 s countdown.
        waitFor("the break's end") { ended.size == 1 }
        // DidStartPlaying comes twice: once for the break's ad and once for the extended ad.
        assertEquals(2, events.count { it == AdEvent.Type.State.DidStartPlaying })
    }
}
