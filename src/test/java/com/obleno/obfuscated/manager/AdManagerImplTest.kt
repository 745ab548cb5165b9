package com.obleno.obfuscated.manager

import com.ad.core.AdSDK
import com.ad.core.adBaseManager.AdBaseManager
import com.ad.core.adBaseManager.AdBaseManagerAdapter
import com.ad.core.adBaseManager.AdData
import com.ad.core.adBaseManager.AdEvent
import com.ad.core.adBaseManager.AdPlayer
import com.ad.core.adFetcher.AdTestSupport.await
import com.ad.core.adFetcher.AdTestSupport.inline
import com.ad.core.adFetcher.AdTestSupport.paths
import com.ad.core.adFetcher.AdTestSupport.request
import com.ad.core.adFetcher.AdTestSupport.vast
import com.ad.core.adFetcher.AdTestSupport.vastUrl
import com.ad.core.adFetcher.AdTestSupport.wav
import com.ad.core.adManager.AdManager
import com.ad.core.adManager.AdManagerListener
import com.ad.core.adManager.AdManagerSettings
import com.ad.core.cache.CacheManager
import com.ad.core.cache.CachePolicy
import com.ad.core.macro.PlayerCapabilities
import com.ad.core.macro.PlayerState
import com.ad.stubs.StandInServer
import com.google.android.exoplayer2.scheduler.Requirements
import com.obleno.obfuscated.zcconfig.configUrlFormat
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Playing the returned ads with tracking, on ExoAdPlayer or the app's own AdPlayer. */
@RunWith(RobolectricTestRunner::class)
class AdManagerImplTest {
    private val folder: File = Files.createTempDirectory("ads").toFile()
    private val server = StandInServer(folder, 0).start()
    private val base = server.baseUrl
    private val events = mutableListOf<AdEvent.Type>()
    private val errors = mutableListOf<Error>()
    private var react: (AdManager, AdEvent.Type) -> Unit = { _, _ -> }
    private val listener = object : AdManagerListener {
        override fun onEventReceived(adManager: AdManager, event: AdEvent) { events.add(event.type); react(adManager, event.type) }
        override fun onEventErrorReceived(adManager: AdManager, ad: AdData?, error: Error) { errors.add(error) }
    }

    // Held here: the manager holds listener and adapter weakly.
    private val adapter = object : AdBaseManagerAdapter {
        override fun urlsForImpression(adBaseManager: AdBaseManager, adData: AdData) = listOf("$base/app-impression-${adData.id}")
    }

    @Before
    fun setUp() {
        configUrlFormat = "$base/%s.json"
        AdSDK.initialize(RuntimeEnvironment.getApplication(), "inst", "player")
        wav(File(folder, "a.wav"))
        wav(File(folder, "b.wav"))
        File(folder, "pod.xml").writeText(vast(inline("a1", "$base/a.wav", base), inline("a2", "$base/b.wav", base)))
        File(folder, "one.xml").writeText(vast(inline("a1", "$base/a.wav", base)))
        File(folder, "broken.xml").writeText(vast(inline("a1", "$base/missing.wav", base)))
    }

    @After
    fun tearDown() {
        server.stop()
        AdSDK.release()
    }

    // Kept here, as an app keeps it: the player holds the manager only weakly.
    private var manager: AdManager? = null

    private fun start(vastName: String, settings: AdManagerSettings? = null): AdManager =
        request(vastUrl(server, vastName)).first!!.apply {
            manager = this
            adManagerSettings = settings
            setListener(listener)
            prepare()
            play()
        }

    private fun sent(path: String) = path in paths(server)

    @Test
    fun podPlaysToItsEndWithTrackingAndAdapterUrls() {
        val manager = request(vastUrl(server, "pod.xml")).first!!
        manager.setAdapter(adapter)
        manager.setListener(listener)
        manager.prepare()
        manager.play()
        await { AdEvent.Type.State.AllAdsCompleted in events }
        val states = events.filterIsInstance<AdEvent.Type.State>().distinct()
        assertEquals(AdEvent.Type.State.FirstAdWillInitialize, states.first())
        assertTrue(states.containsAll(listOf(AdEvent.Type.State.Initialized, AdEvent.Type.State.DidStartPlaying, AdEvent.Type.State.Completed)))
        assertTrue(events.containsAll(listOf(AdEvent.Type.Position.Start, AdEvent.Type.Position.Midpoint, AdEvent.Type.Position.Complete)))
        await { listOf("impression", "firstQuartile", "midpoint", "thirdQuartile", "complete").all { sent("/$it-a1") && sent("/$it-a2") } }
        assertEquals(1, paths(server).count { it == "/impression-a1" })
        await { sent("/app-impression-a1") && sent("/app-impression-a2") }
    }

    @Test
    fun pauseResumeMuteAndUnmuteFireTheirUrls() {
        // Each step answers the event before it: under Robolectric the 1 s WAV is rendered within
        // a few player ticks, and the ad ends as soon as the player next works.
        react = { m, type ->
            when (type) {
                AdEvent.Type.State.DidStartPlaying -> m.pause()
                AdEvent.Type.State.DidPausePlaying -> m.resume()
                AdEvent.Type.State.DidResumePlaying -> m.adPlayer!!.run { volume = 0f; volume = 1f }
                else -> Unit
            }
        }
        start("one.xml")
        await { listOf("pause", "resume", "mute", "unmute").all { sent("/$it-a1") } }
    }

    @Test
    fun skipFiresSkipAndTheNextAdPlaysWithItsTracking() {
        // The ad after a skip has a duration, so its positions fire (all of them when the
        // track change to the third ad finishes it). The first ad is large (4 MB, loaded in 1 MB
        // steps) but short of the player's buffer limits: still loading, so the second is not
        // prepared yet when the skip at its start seeks to it.
        wav(File(folder, "long.wav"), 45, 48000)
        File(folder, "skip.xml").writeText(vast(inline("a1", "$base/long.wav", base), inline("a2", "$base/b.wav", base), inline("a3", "$base/a.wav", base)))
        react = { m, type -> if (type == AdEvent.Type.State.DidStartPlaying && AdEvent.Type.State.DidSkip !in events) m.skipAd() }
        start("skip.xml")
        await { AdEvent.Type.State.AllAdsCompleted in events && sent("/skip-a1") }
        assertTrue(AdEvent.Type.State.DidSkip in events)
        await { listOf("start", "firstQuartile", "midpoint", "thirdQuartile", "complete").all { sent("/$it-a2") } }
    }

    @Test
    fun dequeuingThePlayingAdKeepsThePlayersTrackIndex() {
        // The first ad is still loading when it starts, so the player moves on to the second ad,
        // now window 0; at the second's end the third (window 1) follows.
        wav(File(folder, "long.wav"), 45, 48000)
        File(folder, "dequeue.xml").writeText(vast(inline("a1", "$base/long.wav", base), inline("a2", "$base/b.wav", base), inline("a3", "$base/a.wav", base)))
        val tracks = mutableListOf<Int>()
        val trackListener = object : AdPlayer.Listener {
            override fun onBuffering() {}
            override fun onBufferingFinished() {}
            override fun onPause() {}
            override fun onResume() {}
            override fun onPlay() {}
            override fun onEnded() {}
            override fun onSeekToTrackEnd(currentTrackIndex: Int) {}
            override fun onTrackChanged(newTrackIndex: Int) { tracks.add(newTrackIndex) }
            override fun onError(error: String) {}
            override fun onLoading(index: Int?) {}
            override fun onLoadingFinished(index: Int?) {}
        }
        react = { m, type -> if (type == AdEvent.Type.State.DidStartPlaying && tracks.isEmpty()) m.adPlayer!!.run { addListener(trackListener); dequeue(0) } }
        start("dequeue.xml")
        await { tracks.isNotEmpty() }
        assertEquals(listOf(1), tracks)
    }

    @Test
    fun playerErrorReachesTheListenerAndFiresTheErrorUrl() {
        start("broken.xml")
        await { errors.isNotEmpty() && paths(server).any { it.startsWith("/error-a1?c=4") } }
    }

    @Test
    fun appsOwnPlayerIsDrivenAndReportsBack() {
        val player = FakePlayer()
        start("one.xml", AdManagerSettings.Builder().adPlayerInstance(player).build())
        assertEquals(listOf("$base/a.wav"), player.enqueued)
        assertTrue(player.played)
        player.listener!!.onPlay()
        player.listener!!.onEnded()
        await { AdEvent.Type.State.AllAdsCompleted in events && sent("/impression-a1") }
        // Prepared again after its natural end, the pod waits for play().
        player.played = false
        manager!!.prepare()
        assertFalse(player.played)
    }

    @Test
    fun assetIsCachedThenPlayedFromTheCache() {
        CacheManager.downloadManager!!.requirements = Requirements(0)
        var cached = false
        val cacheListener = object : CacheManager.Listener {
            override fun onDownloadStarted(assetUri: String) {}
            override fun onDownloadCompleted(assetUri: String) { cached = true }
            override fun onDownloadFailed(assetUri: String, error: Error) {}
        }
        CacheManager.addGlobalListener(cacheListener)
        val manager = request(vastUrl(server, "one.xml")).first!!
        manager.adManagerSettings = AdManagerSettings.Builder().addCachePolicy(CachePolicy.ASSETS).build()
        manager.setListener(listener)
        manager.prepare()
        await { cached }
        manager.play()
        await { AdEvent.Type.State.AllAdsCompleted in events }
        // Fetched whole once. A player that opened while the download ran reads the cache, then
        // (its length unknown when it opened) asks past the end with a Range request.
        assertEquals(1, server.requests.count { it.pathAndQuery == "/a.wav" && "Range" !in it.headers })
        // Released with the SDK, the download manager's thread ends.
        val downloadThreads = { Thread.getAllStackTraces().keys.count { it.name == "ExoPlayer:DownloadManager" } }
        val before = downloadThreads()
        AdSDK.release()
        await { downloadThreads() < before }
    }

    private class FakePlayer : AdPlayer {
        var listener: AdPlayer.Listener? = null
        val enqueued = mutableListOf<String>()
        var played = false
        override val isBufferingWhilePaused = false
        override val currentTime = 0.0
        override val duration: Double? = 1.0
        override val version = "1"
        override val playerCapabilities = emptyList<PlayerCapabilities>()
        override val playerState = emptyList<PlayerState>()
        override val name = "fake"
        override var volume = 1f
        override var cacheAssetsHint = false
        override var enqueueEnabledHint = true
        override fun load(creativeUrlString: String) {}
        override fun play() { played = true }
        override fun pause() {}
        override fun reset() {}
        override fun seekToTrackEnd() { listener?.onSeekToTrackEnd(0) }
        override fun enqueue(creativeUrlString: String, index: Int) { enqueued.add(creativeUrlString) }
        override fun status() = AdPlayer.Status.PLAYING
        override fun addListener(listener: AdPlayer.Listener) { this.listener = listener }
        override fun removeListener(listener: AdPlayer.Listener) {}
    }
}
