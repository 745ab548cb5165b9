package com.ad.core.adFetcher

import com.ad.core.adFetcher.AdTestSupport.await
import com.ad.core.adFetcher.AdTestSupport.inline
import com.ad.core.adFetcher.AdTestSupport.paths
import com.ad.core.adFetcher.AdTestSupport.request
import com.ad.core.adFetcher.AdTestSupport.vast
import com.ad.core.adFetcher.AdTestSupport.vastUrl
import com.ad.core.utils.SDKError
import com.ad.stubs.StandInServer
import com.ad.core.AdSDK
import com.obleno.obfuscated.zcconfig.configUrlFormat
import com.obleno.obfuscated.modules2.AdData2
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Requesting ads from a VAST URL through AdRequestConnection. */
@RunWith(RobolectricTestRunner::class)
class AdRequestConnectionTest {
    private val folder: File = Files.createTempDirectory("ads").toFile()
    /**
     * JUnit builds a new instance for every test, so each test gets its own folder and its own
     * server on a free port, and tearDown stops that server.
     */
    private val server = StandInServer(folder, 0).start()
    private val base = server.baseUrl

    @Before
    fun setUp() {
        configUrlFormat = "$base/%s.json"
        // The SDK is initialized before every test and released in tearDown, with the config URL
        // pointing at the same server.
        AdSDK.initialize(RuntimeEnvironment.getApplication(), "inst", "player")
        File(folder, "inline.xml").writeText(vast(inline("a1", "$base/a.wav", base)))
        // The wrapper's Error URL carries the [ERRORCODE] macro, so a failure while following it
        // shows up on the server as /werror?c= followed by a code.
        File(folder, "wrapper.xml").writeText(vast("<Ad id=\"w\"><Wrapper><AdSystem>S</AdSystem>" +
            "<VASTAdTagURI><![CDATA[${vastUrl(server, "inline.xml")}]]></VASTAdTagURI><Error><![CDATA[$base/werror?c=[ERRORCODE]]]></Error></Wrapper></Ad>"))
        // The wrapper text is reused with its tag URI aimed at missing.xml, which is never
        // written, so following this wrapper fails.
        File(folder, "badwrapper.xml").writeText(File(folder, "wrapper.xml").readText().replace("inline.xml", "missing.xml"))
        // This VAST has no Ad element, only a top-level Error URL.
        File(folder, "noad.xml").writeText("<VAST version=\"4.1\"><Error><![CDATA[$base/noad?c=[ERRORCODE]]]></Error></VAST>")
    }

    @After
    fun tearDown() {
        server.stop()
        AdSDK.release()
    }

    @Test
    fun inlineAdBecomesAnAdManager() {
        val (manager, error) = request(vastUrl(server, "inline.xml"))
        assertNull(error)
        assertEquals("$base/a.wav", manager!!.ads.single().mediaUrlString)
    }

    @Test
    fun wrapperChainIsFollowed() {
        // The request yields the inline ad with the inline's id, a1, and the wrapper it came
        // through is kept in wrapperAds.
        val ad = request(vastUrl(server, "wrapper.xml")).first!!.ads.single() as AdData2
        assertEquals("a1", ad.id)
        assertEquals(listOf("w"), ad.wrapperAds!!.map { it.id })
    }

    @Test
    fun creativeExtensionsKeepTheirOwnBodies() {
        File(folder, "ext.xml").writeText(vast(inline("a1", "$base/a.wav", base).replace("<Creative>", "<Creative><CreativeExtensions>" +
            "<CreativeExtension type=\"a\"><A>1</A>\n<B>2</B></CreativeExtension><CreativeExtension type=\"b\"><C>3</C></CreativeExtension></CreativeExtensions>")))
        val ad = request(vastUrl(server, "ext.xml")).first!!.ads.single() as AdData2
        // Each extension's value is its inner XML alone, and the newline between A and B does not
        // survive.
        assertEquals(listOf("<A>1</A><B>2</B>", "<C>3</C>"), ad.creativeExtensions.map { it.value })
    }

    @Test
    fun failingWrapperFiresItsErrorUrlAndReportsAnSdkError() {
        val (manager, error) = request(vastUrl(server, "badwrapper.xml"))
        assertNull(manager)
        assertTrue(error is SDKError)
        // The error URL is fired apart from the completion, so the test polls the server log; the
        // code after c= is not checked here.
        await { paths(server).any { it.startsWith("/werror?c=") } }
    }

    @Test
    fun noAdVastGivesAnEmptyManagerThatFiresTheNoAdUrl() {
        // A no-ad VAST is not a request error: the completion gets a manager with an empty ad
        // list.
        val manager = request(vastUrl(server, "noad.xml")).first!!
        assertTrue(manager.ads.isEmpty())
        manager.play()
        // The error URLs are expanded with 303 (no VAST response after wrapper) when kept.
        await { "/noad?c=303" in paths(server) }
    }

    @Test
    fun unknownHostGivesItsSdkError() {
        // The host name cannot be resolved, and the connection reports that as UNKNOWN_HOST rather
        // than as a generic failure.
        val error = request("http://nohost.localhost:1/vast.xml").second as SDKError
        assertEquals(SDKError.SDKErrorCode.UNKNOWN_HOST, error.sdkErrorCode)
    }

    @Test
    fun cancelAllEndsAPendingRequestWithItsError() {
        // A loopback socket that accepts connections but never writes a response keeps the request
        // pending until it is cancelled.
        ServerSocket(0, 5, InetAddress.getByName("127.0.0.1")).use { silent ->
            val accepted = CompletableFuture.supplyAsync { silent.accept() }
            val connection = AdRequestConnection(AdRequest.Builder().withUrlString("http://localhost:${silent.localPort}/v.xml").build())
            val error = request(connection) {
                // The test cancels only once the connection is actually open, so cancelAll meets a
                // request in flight rather than one not yet sent.
                await { accepted.isDone }
                connection.cancelAll()
            }.second as SDKError
            assertEquals(SDKError.SDKErrorCode.REQUEST_CANCELED, error.sdkErrorCode)
        }
    }
}
