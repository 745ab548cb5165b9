/*
 * Drives an AdVideoView end to end under Robolectric: each test binds the real services by hand,
 * serves a VAST file and a silent WAV from a local StandInServer, and polls for results with
 * await. setUp keeps an order: it resets AppInitializer and sets up InitializationProvider, binds
 * ProcessIpcService, and only then initializes AdSDK and creates the activity. The view tests bind
 * AdVideoService under the view's own videoViewId and connect with reconnect. They then hand the
 * view to an ad manager through AdManagerSettings and follow its state through the activity's
 * lifecycle.
 */
package com.ad.core.video

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.graphics.SurfaceTexture
import android.net.Uri
import android.os.Looper
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import androidx.core.app.ComponentActivity
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import com.ad.core.AdSDK
import com.ad.core.adBaseManager.AdPlayer
import com.ad.core.adFetcher.AdTestSupport.await
import com.ad.core.adFetcher.AdTestSupport.paths
import com.ad.core.adFetcher.AdTestSupport.request
import com.ad.core.adFetcher.AdTestSupport.vastUrl
import com.ad.core.adManager.AdManagerSettings
import com.ad.core.multiprocess.ipc.ProcessIpcService
import com.ad.core.video.ipc.AdVideoService
import com.ad.stubs.StandInServer
import com.obleno.obfuscated.context.SdkContext
import com.obleno.obfuscated.tracking.ExoAdPlayer
import com.obleno.obfuscated.zcconfig.configUrlFormat
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

/** The ad video in AdVideoView through AdVideoService, and the app's foreground state through ProcessIpcService. */
@RunWith(RobolectricTestRunner::class)
class AdVideoViewTest {
    private val app = RuntimeEnvironment.getApplication()
    private val folder: File = Files.createTempDirectory("video").toFile()
    /**
     * Port 0 lets the server take any free port, and base is read back from it for every URL in
     * the VAST file.
     */
    private val server = StandInServer(folder, 0).start()
    private val base = server.baseUrl
    /**
     * Each service handed to bind stays referenced here for the life of the test object.
     */
    private val services = mutableListOf<Service>()
    private lateinit var activity: ActivityController<ComponentActivity>

    /** The app's player: ExoAdPlayer, recording what the SDK hands it. */
    private class RecordingPlayer(private val exo: AdPlayer) : AdPlayer by exo {
        // These hold the last surface and state the SDK passed in, and stay null until the first
        // call. Each override records its argument before forwarding it, and every other AdPlayer
        // call goes straight to the wrapped player.
        var surface: Surface? = null
        var state: AdVideoState? = null
        override fun setVideoSurface(surface: Surface) { this.surface = surface; exo.setVideoSurface(surface) }
        override fun setVideoState(videoState: AdVideoState) { state = videoState; exo.setVideoState(videoState) }
    }

    /** Robolectric starts no services: a binding reaches the one given here, held as the platform would hold it. */
    private fun bind(service: Service, intent: Intent) = services.add(service).also {
        // The shadow answers a bindService with an equal intent with the binder from onBind, so
        // the intent must match the one the code under test binds with.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, service.javaClass), service.onBind(intent)) }

    @Before
    fun setUp() {
        // Statics outlive a test under Robolectric: a fresh AppInitializer starts ProcessLifecycleOwner for this application.
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        // This is registered before AdSDK.initialize, so a binding made during initialization
        // already has a service to reach.
        bind(Robolectric.setupService(ProcessIpcService::class.java), Intent(app, ProcessIpcService::class.java))
        // This points the SDK's remote config requests at the local server.
        configUrlFormat = "$base/%s.json"
        AdSDK.initialize(app, "inst", "player")
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        // 8000 samples of 2 bytes make 16000 bytes per second, and 10 s gives 160000 bytes,
        // matching the VAST Duration of 00:00:10.
        val data = 16000 * 10 // 10 s of 8 kHz mono 16-bit silence
        // This writes a 44-byte little-endian PCM WAV header: RIFF size 36 + data, a 16-byte fmt
        // chunk, format 1, 1 channel, 8000 Hz, 16000 bytes/s, block align 2, 16 bits, then the
        // data chunk. ByteBuffer.allocate leaves the samples zero.
        File(folder, "v.wav").writeBytes(ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(8000).putInt(16000).putShort(2).putShort(16).put("data".toByteArray()).putInt(data).array())
        // There is one inline linear ad whose media is the WAV. Its ClickThrough and ClickTracking
        // give the landing URL and the /video-click path that the first test checks.
        File(folder, "video.xml").writeText("""<VAST version="4.1"><Ad id="v1"><InLine><AdSystem>S</AdSystem><AdTitle>T</AdTitle>
            <Impression><![CDATA[$base/imp]]></Impression><Creatives><Creative><Linear><Duration>00:00:10</Duration>
            <MediaFiles><MediaFile delivery="progressive" type="audio/wav" width="320" height="180" bitrate="128"><![CDATA[$base/v.wav]]></MediaFile></MediaFiles>
            <VideoClicks><ClickThrough><![CDATA[$base/landing]]></ClickThrough><ClickTracking><![CDATA[$base/video-click]]></ClickTracking></VideoClicks>
            </Linear></Creative></Creatives></InLine></Ad></VAST>""")
    }

    @After
    fun tearDown() {
        // Past ProcessLifecycleOwner's 700 ms delay, so the next test starts from a stopped process.
        activity.close()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        server.stop()
        AdSDK.release()
    }

    @Test
    fun videoAdGetsTheSurfaceStateClickThroughAndObstructions() {
        val view = AdVideoView(activity.get())
        activity.get().setContentView(view, ViewGroup.LayoutParams(320, 180))
        bind(Robolectric.setupService(AdVideoService::class.java),
            Intent(app, AdVideoService::class.java).setData(Uri.parse("content://${view.videoViewId}")))
        view.reconnect()
        await { view.clickOverlay != null && view.state == AdVideoState.NORMAL }
        // What the TextureView reports once its texture is ready.
        view.onSurfaceTextureAvailable(SurfaceTexture(0), 320, 180)

        val player = RecordingPlayer(ExoAdPlayer())
        val manager = request(vastUrl(server, "video.xml")).first!!.apply {
            // The settings join the manager to this view by videoViewId and to the recording
            // player.
            adManagerSettings = AdManagerSettings.Builder().adPlayerInstance(player).videoViewId(view.videoViewId).build()
            prepare()
        }
        // The player has the view's state from the first ad on; under Robolectric the WAV plays out at once, so before play().
        await { player.state == AdVideoState.NORMAL }
        // Stopping the activity must move both the view and the player to MINIMIZED, and
        // restarting must bring both back to NORMAL.
        activity.pause().stop()
        await { view.state == AdVideoState.MINIMIZED && player.state == AdVideoState.MINIMIZED }
        activity.restart().resume()
        await { view.state == AdVideoState.NORMAL && player.state == AdVideoState.NORMAL }

        manager.play()
        await { player.surface != null && view.clickThroughUrlString == "$base/landing" }
        // One tap must both start an activity for the landing URL and send the ClickTracking
        // request to the server.
        view.clickOverlay!!.performClick()
        assertEquals("$base/landing", shadowOf(activity.get()).nextStartedActivity.dataString)
        await { "/video-click" in paths(server) }

        val obstruction = AdVideoFriendlyObstruction(View(activity.get()), AdVideoFriendlyObstructionPurpose.CLOSE_AD)
        view.registerFriendlyObstruction(obstruction)
        // Registering the same View again, even with another purpose, adds nothing, and the list
        // keeps only the first CLOSE_AD entry.
        view.registerFriendlyObstruction(AdVideoFriendlyObstruction(obstruction.view, AdVideoFriendlyObstructionPurpose.OTHER))
        assertEquals(listOf(obstruction), view.getFriendlyObstructionList())
        view.unregisterFriendlyObstruction(obstruction)
        assertTrue(view.getFriendlyObstructionList().isEmpty())
    }

    @Test
    fun closedActivityLeavesNoBindingAndReleasesTheTexture() {
        // This counts the bindings before the view exists, and after destroy the count must be
        // back to this number.
        val bindings = shadowOf(app).boundServiceConnections.size
        // With video_surface_type set as here, the view has a textureView, which the !! below
        // needs.
        val attrs = Robolectric.buildAttributeSet().addAttribute(com.ad.core.R.attr.video_surface_type, "2").build()
        val view = AdVideoView(activity.get(), attrs)
        activity.get().setContentView(view, ViewGroup.LayoutParams(320, 180))
        // Bound again before the view's first binding has connected.
        bind(Robolectric.setupService(AdVideoService::class.java),
            Intent(app, AdVideoService::class.java).setData(Uri.parse("content://${view.videoViewId}")))
        view.reconnect()
        await { view.clickOverlay != null }
        // What the TextureView is given once its texture is ready; then the service's process dies.
        var released = false
        view.textureView!!.setSurfaceTexture(object : SurfaceTexture(0) { override fun release() { released = true } })
        // This simulates the service's process dying on the latest binding, before the activity is
        // torn down.
        shadowOf(app).boundServiceConnections.last().onServiceDisconnected(ComponentName(app, AdVideoService::class.java))
        activity.pause().stop().destroy()
        // Destroying the activity must undo every binding the view made and release the texture it
        // was given.
        assertEquals(bindings, shadowOf(app).boundServiceConnections.size)
        assertTrue(released)
    }

    @Test
    fun foregroundStateFollowsTheActivity() {
        // Resumed, the app counts as foreground and the secondary tracker is active. Stopping
        // turns both off, and each is awaited rather than read at once.
        await { SdkContext.isAppInForeground() && SdkContext.secondaryTracker!!.isActive() }
        activity.pause().stop()
        await { !SdkContext.isAppInForeground() && !SdkContext.secondaryTracker!!.isActive() }
    }
}
