package com.ad.core.companion

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient.ERROR_HOST_LOOKUP
import androidx.core.app.ComponentActivity
import com.ad.core.adBaseManager.AdEvent
import com.ad.core.AdSDK
import com.ad.core.adFetcher.AdTestSupport.await
import com.ad.core.adFetcher.AdTestSupport.paths
import com.ad.core.adFetcher.AdTestSupport.request
import com.ad.core.adFetcher.AdTestSupport.vastUrl
import com.ad.core.adFetcher.AdTestSupport.wav
import com.ad.core.adManager.AdManager
import com.ad.core.companion.ipc.AdCompanionService
import com.ad.stubs.StandInServer
import com.obleno.obfuscated.zcconfig.configUrlFormat
import java.io.File
import java.nio.file.Files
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

/** Companion ads shown in AdCompanionView through AdCompanionService. */
@RunWith(RobolectricTestRunner::class)
class AdCompanionViewTest {
    private val app = RuntimeEnvironment.getApplication()
    private val folder: File = Files.createTempDirectory("companion").toFile()
    private val server = StandInServer(folder, 0).start()
    private val base = server.baseUrl
    private val calls = mutableListOf<String>()
    private val events = mutableListOf<AdEvent.Type>()
    private var service: AdCompanionService? = null // the platform holds a bound service; here the test does
    private lateinit var activity: ActivityController<ComponentActivity>
    /**
     * The callbacks are recorded in order under short names. shouldOverrideClickThrough returns
     * false, so the view opens the landing URL itself, which the test reads back as the next
     * started activity.
     */
    private val listener = object : AdCompanionView.Listener {
        override fun willLeaveApplication(adCompanionView: AdCompanionView) { calls.add("leave") }
        override fun shouldOverrideClickThrough(adCompanionView: AdCompanionView, url: Uri) = false
        override fun willLoadAd(adCompanionView: AdCompanionView) { calls.add("load") }
        override fun didDisplayAd(adCompanionView: AdCompanionView) { calls.add("display") }
        override fun didFailToDisplayAd(adCompanionView: AdCompanionView, error: Error) { calls.add("fail") }
        override fun didEndDisplay(adCompanionView: AdCompanionView) { calls.add("end") }
    }
    private val managerListener = object : com.ad.core.adManager.AdManagerListener {
        override fun onEventReceived(adManager: AdManager, event: AdEvent) { events.add(event.type) }
        override fun onEventErrorReceived(adManager: AdManager, ad: com.ad.core.adBaseManager.AdData?, error: Error) {}
    }

    private fun vast(companions: String) = """<VAST version="4.1"><Ad id="c1"><InLine><AdSystem>S</AdSystem><AdTitle>T</AdTitle>
        <Impression><![CDATA[$base/imp]]></Impression><Creatives><Creative><Linear><Duration>00:00:01</Duration>
        <MediaFiles><MediaFile delivery="progressive" type="audio/wav" width="1" height="1" bitrate="128"><![CDATA[$base/a.wav]]></MediaFile></MediaFiles>
        </Linear></Creative>$companions</Creatives></InLine></Ad></VAST>"""

    @Before
    fun setUp() {
        configUrlFormat = "$base/%s.json"
        AdSDK.initialize(app, "inst", "player")
        // Under Robolectric the WAV plays out at once: the companion stays 5 s past the last ad.
        AdSDK.registerCompanion(AdCompanionOptions(5.0, AdCompanionResourceType.HTML))
        // The WAV is written before any request, so the media URL in every VAST resolves on the
        // server.
        wav(File(folder, "a.wav"))
        // The image comes first: the HTML one is shown because the options prefer HTML.
        File(folder, "companion.xml").writeText(vast("""<Creative><CompanionAds>
            <Companion width="300" height="250"><StaticResource creativeType="image/png"><![CDATA[$base/c.png]]></StaticResource></Companion>
            <Companion width="300" height="250"><HTMLResource><![CDATA[<p>hello</p>]]></HTMLResource>
            <TrackingEvents><Tracking event="creativeView"><![CDATA[$base/creativeView]]></Tracking></TrackingEvents>
            <CompanionClickTracking><![CDATA[$base/companion-click]]></CompanionClickTracking></Companion>
            </CompanionAds></Creative>"""))
        // An empty string adds no companion creative, so plain.xml is the same ad without
        // companions.
        File(folder, "plain.xml").writeText(vast(""))
    }

    @After
    fun tearDown() {
        server.stop()
        AdSDK.release()
    }

    /** A view in a resumed activity, bound to the service (Robolectric starts none by itself), and an ad played. */
    private fun play(vastName: String): AdCompanionView {
        // setup takes the activity through create, start and resume, so the view is attached to a
        // resumed activity.
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val view = AdCompanionView(activity.get())
        view.listener = listener
        activity.get().setContentView(view, ViewGroup.LayoutParams(300, 250))
        // Robolectric creates the service, and the field keeps it so the test holds it for the
        // whole run.
        val service = Robolectric.setupService(AdCompanionService::class.java).also { service = it }
        val intent = Intent(app, AdCompanionService::class.java).setData(Uri.parse("content://${view.companionId}"))
        // The intent's data carries the view's companionId, so the view's bind call for that id
        // receives this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, service.javaClass), service.onBind(intent))
        // reconnect makes the view bind again now that the binder is registered, and await runs
        // the main looper until the view reports it is registered.
        view.reconnect()
        await { view.isRegistered }
        // The manager listener is set before prepare and play, so events from the start of
        // playback reach events.
        request(vastUrl(server, vastName)).first!!.apply { setListener(managerListener); prepare(); play() }
        return view
    }

    @Test
    fun htmlCompanionIsShownTrackedAndClicked() {
        val view = play("companion.xml")
        val web = view.frontWebView
        // The HTML companion goes into the front WebView through loadDataWithBaseURL, and the
        // shadow keeps the last such call.
        await { shadowOf(web).lastLoadDataWithBaseURL != null }
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("<p>hello</p>"))

        // What the WebView reports as the page loads, then as the user follows a link.
        val client = shadowOf(web).webViewClient
        // The page start and finish are fed by hand because the shadow WebView reports neither by
        // itself; the finished page is expected to fire creativeView.
        client.onPageStarted(web, null, null)
        client.onPageFinished(web, null)
        await { "/creativeView" in paths(server) }
        // An image of the page fails to load: the page is still shown.
        client.onReceivedError(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse("$base/c.png")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }, object : WebResourceError() {
            override fun getErrorCode() = ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        // A link tap is expected to fire CompanionClickTracking and, since the listener does not
        // override, to start an activity on the landing URL.
        client.shouldOverrideUrlLoading(web, "$base/landing")
        await { "/companion-click" in paths(server) }
        assertEquals("$base/landing", shadowOf(app).nextStartedActivity.dataString)
        // A second tap, then the next page this web view loads is shown too.
        client.shouldOverrideUrlLoading(web, "$base/landing")
        client.onPageStarted(web, null, null)
        client.onPageFinished(web, null)
        // Each finished page load reports display, so two loads give two calls.
        assertEquals(2, calls.count { it == "display" })
        // Cleared once the extra exposure time is over.
        await { "end" in calls }
        // The first two calls are load then display; the set check lets leave and end fall
        // anywhere after them, repeats included.
        assertEquals(listOf("load", "display"), calls.take(2))
        assertEquals(setOf("load", "display", "leave", "end"), calls.toSet())
    }

    @Test
    fun adWithoutCompanionShowsNothing() {
        // The count before play is kept so the bindings the view adds can be checked as all gone
        // at the end.
        val bindings = shadowOf(app).boundServiceConnections.size
        val view = play("plain.xml")
        // The manager reports AllAdsCompleted once the ad ends, and with no companion the view has
        // no children and the listener got no call.
        await { AdEvent.Type.State.AllAdsCompleted in events }
        assertEquals(0, view.childCount)
        assertTrue(calls.isEmpty())
        // The service's process dies, then the activity is closed: neither binding of the view is left.
        shadowOf(app).boundServiceConnections.last().onServiceDisconnected(ComponentName(app, AdCompanionService::class.java))
        activity.pause().stop().destroy()
        // The count matches the one taken before play, so the disconnect and the destroy together
        // removed every binding the view had added.
        assertEquals(bindings, shadowOf(app).boundServiceConnections.size)
    }
}
