package com.ad.example

import android.content.Context
import com.ad.core.AdSDK
import com.ad.core.adBaseManager.AdData
import com.ad.core.adBaseManager.AdEvent
import com.ad.core.adFetcher.AdRequest
import com.ad.core.adFetcher.AdRequestConnection
import com.ad.core.adFetcher.AdTestSupport
import com.ad.core.adManager.AdManager
import com.ad.core.adManager.AdManagerListener
import com.ad.stubs.StandInServer
import com.obleno.obfuscated.zcconfig.configUrlFormat
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The README's example of an app's use, run under Robolectric against the stand-in ad server
 * (a two-ad pod with WAV media):  mvn -B -q -Dkotlin.compiler.daemon=false test -Dtest=ReadmeExample
 * It prints the ad events received and the requests the stand-in recorded.
 */
@RunWith(RobolectricTestRunner::class)
class ReadmeExample {
    private val folder: File = Files.createTempDirectory("ads").toFile()
    private val server = StandInServer(folder, 0).start()
    private val context: Context = RuntimeEnvironment.getApplication()
    private val vastUrl = AdTestSupport.vastUrl(server, "pod.xml")
    private var finished = false

    @Before
    fun serveAPod() {
        val base = server.baseUrl
        AdTestSupport.wav(File(folder, "a.wav"))
        AdTestSupport.wav(File(folder, "b.wav"))
        File(folder, "pod.xml").writeText(AdTestSupport.vast(AdTestSupport.inline("a1", "$base/a.wav", base), AdTestSupport.inline("a2", "$base/b.wav", base)))
        configUrlFormat = "$base/config/%s.json" // the remote config from the stand-in too
    }

    // The app keeps its manager and listener: the SDK holds the listener weakly.
    private var adManager: AdManager? = null
    private val listener = object : AdManagerListener {
        override fun onEventReceived(adManager: AdManager, event: AdEvent) = println("event ${event.type.value} ${event.ad?.id ?: ""}")
            .also { if (event.type == AdEvent.Type.State.AllAdsCompleted) finished = true }
        override fun onEventErrorReceived(adManager: AdManager, ad: AdData?, error: Error) = println("error ${ad?.id} ${error.message}")
    }

    @Test
    fun playATwoAdPod() {
        AdSDK.initialize(context, "example-installation", "example-player")
        AdRequestConnection(AdRequest.Builder().withUrlString(vastUrl).build()).requestAds { manager, error ->
            if (manager == null) return@requestAds println("no ads: $error")
            adManager = manager
            manager.setListener(listener)
            manager.prepare()
            manager.play()
        }

        AdTestSupport.await { finished && server.requests.any { it.pathAndQuery == "/complete-a2" } }
        server.requests.forEach { println("stand-in received ${it.method} ${it.pathAndQuery}") }
    }

    @After
    fun release() {
        AdSDK.release()
        server.stop()
    }
}
