/*
 * Runs the SDK under Robolectric against a local HTTP server whose folder holds a remote config
 * that enables the omsdk module, a WAV file and two VAST documents with a Verification node, then
 * checks the OM sessions the SDK opens. setUp writes these files, points configUrlFormat at the
 * server before AdSDK.initialize and waits for OmsdkPlugin.model; tearDown releases the SDK and
 * stops the server. Each test plays an ad through play() and then reads the new session's recorded
 * events. The audio test reports playback to the SDK by hand through the app player's listener,
 * and the video test checks which view the session measures.
 */
package com.obleno.omsdk.plugin

import android.os.Looper
import android.os.SystemClock
import android.view.ViewGroup
import androidx.core.app.ComponentActivity
import com.ad.core.AdSDK
import com.ad.core.adBaseManager.AdPlayer
import com.ad.core.adFetcher.AdTestSupport.await
import com.ad.core.adFetcher.AdTestSupport.inline
import com.ad.core.adFetcher.AdTestSupport.request
import com.ad.core.adFetcher.AdTestSupport.vast
import com.ad.core.adFetcher.AdTestSupport.vastUrl
import com.ad.core.adFetcher.AdTestSupport.wav
import com.ad.core.adManager.AdManagerSettings
import com.ad.core.macro.PlayerCapabilities
import com.ad.core.macro.PlayerState
import com.ad.core.video.AdVideoView
import com.ad.stubs.StandInServer
import com.iab.omid.library.obleno.adsession.AdSession
import com.obleno.obfuscated.zcconfig.configUrlFormat
import java.io.File
import java.net.URL
import java.nio.file.Files
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The SDK's start with OM enabled by the remote config; ads with a Verification node get an OM session. */
@RunWith(RobolectricTestRunner::class)
class OmsdkPluginTest {
    private val folder: File = Files.createTempDirectory("om").toFile()
    /**
     * Port 0 takes a free port, so base is known only at run time, and every URL in the VAST text
     * and the config format is built from it.
     */
    private val server = StandInServer(folder, 0).start()
    private val base = server.baseUrl

    /** The app's own player (AdManagerSettings.adPlayerInstance): once playing, its media time follows the main looper's clock. */
    private class AppPlayer : AdPlayer {
        /**
         * The SDK sets this through addListener; the audio test uses it to report onPlay and
         * onEnded itself.
         */
        var listener: AdPlayer.Listener? = null
        var playedAt: Long? = null
        /**
         * Seconds since play(), read from SystemClock, which Robolectric moves only when the main
         * looper is idled; 0.0 before play().
         */
        override val currentTime get() = playedAt?.let { (SystemClock.uptimeMillis() - it) / 1e3 } ?: 0.0
        override val duration: Double? = 1.0
        override val isBufferingWhilePaused = false
        override val version = "1"
        override val playerCapabilities = emptyList<PlayerCapabilities>()
        override val playerState = emptyList<PlayerState>()
        override val name = "app"
        override var volume = 1f
        override var cacheAssetsHint = false
        override var enqueueEnabledHint = true
        override fun load(creativeUrlString: String) {}
        override fun play() { playedAt = SystemClock.uptimeMillis() }
        override fun pause() {}
        override fun reset() {}
        override fun seekToTrackEnd() {}
        override fun status() = if (playedAt == null) AdPlayer.Status.INITIALIZED else AdPlayer.Status.PLAYING
        override fun addListener(listener: AdPlayer.Listener) { this.listener = listener }
        override fun removeListener(listener: AdPlayer.Listener) {}
    }

    /** An ad of [adType] whose Verification node names vendor1's script. */
    private fun verifiedAd(adType: String) = inline("a1", "$base/a.wav", base).replace("<Ad id=\"a1\">", "<Ad id=\"a1\" adType=\"$adType\">")
        .replace("</Creatives>", "</Creatives><AdVerifications><Verification vendor=\"vendor1\"><JavaScriptResource apiFramework=\"omid\">" +
            "<![CDATA[$base/v.js]]></JavaScriptResource><VerificationParameters><![CDATA[p=1]]></VerificationParameters></Verification></AdVerifications>")

    @Before
    fun setUp() {
        File(folder, "adsdk").mkdir()
        File(folder, "adsdk/inst.json").writeText("""{"modules": {"omsdk": {"enabled": true}}}""")
        wav(File(folder, "a.wav"))
        File(folder, "audio.xml").writeText(vast(verifiedAd("audio")))
        File(folder, "video.xml").writeText(vast(verifiedAd("video")))
        // Set before AdSDK.initialize so that "inst" in place of %s names the inst.json written
        // above.
        configUrlFormat = "$base/adsdk/%s.json"
        AdSDK.initialize(RuntimeEnvironment.getApplication(), "inst", "player")
        // No ad is requested until the plugin has its model.
        await { OmsdkPlugin.model != null }
    }

    @After
    fun tearDown() {
        AdSDK.release()
        server.stop()
    }

    /** Requests and plays [vastName]; returns the OM session its ad got. */
    private fun play(vastName: String, settings: AdManagerSettings, whilePlaying: () -> Unit = {}): AdSession {
        // AdSession.sessions keeps every session of the process, including earlier tests'
        // sessions, so the new one is found by its position after this count.
        val before = AdSession.sessions.size
        // first!! fails the test at once if the request gave no ad.
        request(vastUrl(server, vastName)).first!!.apply {
            adManagerSettings = settings
            prepare()
            play()
        }
        whilePlaying()
        // The new session must also have started, that is, published its sessionStart event.
        await { AdSession.sessions.size > before && AdSession.sessions[before].isStarted() }
        // single() throws if the ad opened more than one session.
        return AdSession.sessions.drop(before).single()
    }

    @Test
    fun audioAdSessionGetsTheVerificationAndEveryEventAndFinishes() {
        val player = AppPlayer()
        val session = play("audio.xml", AdManagerSettings.Builder().adPlayerInstance(player).build()) {
            await { player.playedAt != null }
            // The app player only records that play() was called, so the test itself tells the SDK
            // that playback began.
            player.listener!!.onPlay()
        }
        // Example: one idle second moves currentTime from 0.0 to 1000 / 1e3 = 1.0, the player's
        // full duration, before onEnded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        player.listener!!.onEnded()
        // Ending playback must lead the SDK to finish the session before the events are read.
        await { session.isFinished }
        val script = session.context.verificationScriptResources.single()
        assertEquals(listOf(URL("$base/v.js"), "vendor1", "p=1"), listOf(script.resourceUrl, script.vendorKey, script.verificationParameters))
        assertEquals(listOf("sessionStart", "loaded", "impression", "start", "firstQuartile", "midpoint", "thirdQuartile",
            "complete", "sessionFinish"), session.events.map { it.type })
        // events[3] is start; the player's Double duration 1.0 arrives as the Float 1f.
        assertEquals(1f, session.events[3].data["duration"])
    }

    @Test
    fun videoAdSessionMeasuresTheAdVideoViewAfterASecondStart() {
        // A second start without release leaves the module attached to the ad events.
        AdSDK.initialize(RuntimeEnvironment.getApplication(), "inst", "player")
        await { OmsdkPlugin.model != null }
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val view = AdVideoView(activity)
        activity.setContentView(view, ViewGroup.LayoutParams(320, 180))
        val session = play("video.xml", AdManagerSettings.Builder().videoViewId(view.videoViewId).build())
        // The first event is sessionStart, whose adView is the AdVideoView found by its
        // videoViewId.
        assertSame(view, session.events.first().data["adView"])
    }
}
