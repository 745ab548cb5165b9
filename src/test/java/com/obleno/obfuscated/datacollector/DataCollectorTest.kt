/*
 * Checks the SDK's data collector against a local StandInServer. setUp gives Robolectric's
 * SensorManager an accelerometer and a gyroscope and serves a remote config that enables the
 * dynamic, polling and self-declared endpoints under /dc. It then initializes the SDK and waits
 * until the collector has registered a sensor listener. The first test feeds accelerometer events
 * and reads the dynamic and polling POSTs back from the server's recorded requests. The second
 * builds an ad URL with AdUrlBuilder, checks its query and the self-declared POST, and then
 * requests ads with that URL.
 */
package com.obleno.obfuscated.datacollector

import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import com.ad.core.AdSDK
import com.ad.core.adFetcher.AdTestSupport.await
import com.ad.core.adFetcher.AdTestSupport.inline
import com.ad.core.adFetcher.AdTestSupport.request
import com.ad.core.adFetcher.AdTestSupport.vast
import com.ad.core.adFetcher.AdTestSupport.vastUrl
import com.ad.stubs.StandInServer
import com.obleno.core.adFetcher.OblenoAdZone
import com.obleno.core.privacy.CCPAConfig
import com.obleno.core.privacy.GDPRConsent
import com.obleno.obfuscated.config.AnalyticsConfigManager
import com.obleno.obfuscated.urlbuilder.AdUrlBuilder
import com.obleno.obfuscated.zcconfig.configUrlFormat
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** The SDK's start turns the collector on from its remote config; the ad request URL. */
@RunWith(RobolectricTestRunner::class)
class DataCollectorTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val folder: File = Files.createTempDirectory("dc").toFile()
    private val server = StandInServer(folder, 0).start()
    /**
     * Sensors added to this shadow are the ones the collector can find, and events sent through it
     * reach the collector's registered listeners.
     */
    private val sensors = shadowOf(ctx.getSystemService(SensorManager::class.java))
    private val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)

    @Before
    fun start() {
        sensors.addSensor(accelerometer)
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE))
        File(folder, "adsdk").mkdir()
        // Polling every 5 s, the least validateConfig allows.
        File(folder, "adsdk/inst.json").writeText("""{"modules": {"dataCollector": {"enabled": true,
            "baseURL": "${server.baseUrl}/dc", "endpoints": {"dynamic": {"enabled": true},
            "polling": {"enabled": true, "uploadInterval": 1}, "selfDeclared": {"enabled": true}}}}}""")
        configUrlFormat = "${server.baseUrl}/adsdk/%s.json"
        AdSDK.initialize(ctx, "inst", "player-1")
        // The first sampling cycle starts on the collector's own thread.
        await { sensors.listeners.isNotEmpty() }
    }

    @After
    fun stop() {
        AdSDK.release()
        server.stop()
    }

    /**
     * This waits with await until a POST to exactly this path and query has been recorded, then
     * returns the first one.
     */
    private fun awaitPost(path: String): StandInServer.Request {
        val post = { server.requests.firstOrNull { it.method == "POST" && it.pathAndQuery == path } }
        await { post() != null }
        return post()!!
    }

    /**
     * Header names match without regard to case, and single() throws unless exactly one such
     * header with exactly one value was recorded.
     */
    private fun StandInServer.Request.header(name: String) = headers.entries.single { it.key.equals(name, true) }.value.single()

    @Test
    fun sensorSamplesAndPollsArePostedWithTheirHeaders() {
        // A batch is full at maxUploadSamplesCount, at least 225.
        repeat(225) {
            // Timestamps run from 1 to 225, so the first sample in the posted batch has timestamp
            // 1.
            val event = SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(1f, 2f, 3f)).setTimestamp(it + 1L).build()
            sensors.sendSensorEventToListeners(event, accelerometer)
        }
        val dynamic = awaitPost("/dc/dynamic")
        assertEquals("player-1", dynamic.header("PlayerID"))
        assertEquals("inst", dynamic.header("InstallationID"))
        assertEquals("2", dynamic.header("SchemaVersion"))
        assertEquals("application/json", dynamic.header("Content-Type"))
        assertTrue(dynamic.bodyText(), "\"accelerometer\":[{\"x\":1.0,\"y\":2.0,\"z\":3.0,\"timestamp\":1" in dynamic.bodyText())

        val polling = awaitPost("/dc/polling")
        assertEquals("player-1", polling.header("PlayerID"))
        // No consent is set in this test, so the header reports notApplicable.
        assertEquals("notApplicable", polling.header("GDPRConsentValue"))
        // Permissions are sent as 14 characters, each one of 0, 1, N or C.
        assertTrue(polling.bodyText(), Regex("\"permissions\":\"[01NC]{14}\"").containsMatchIn(polling.bodyText()))
        assertTrue(polling.bodyText(), "\"headerFields\":{\"listenerID\":" in polling.bodyText())
    }

    @Test
    fun adUrlReachesTheSelfDeclaredCollectorAndIsRequested() {
        File(folder, "vast.xml").writeText(vast(inline("a1", "${server.baseUrl}/a.wav", server.baseUrl)))
        // Granted consent gives gdpr=1, and a given notice without opt-out gives the US privacy
        // string 1YN-.
        AnalyticsConfigManager.gdprConsent = GDPRConsent.GRANTED
        AnalyticsConfigManager.ccpaConfig = CCPAConfig(noticeGiven = true, optedOut = false)
        var uri: Uri? = null
        // No watch and no Play services here: the URL must still come.
        AdUrlBuilder(zoneAlias = "alias1", zones = setOf(OblenoAdZone("z1")), server = vastUrl(server, "vast.xml")).getUri { uri = it }
        await { uri != null }
        val url = uri!!
        assertEquals("alias1", url.getQueryParameter("aw_0_1st.zonealias"))
        // Each zone is sent as a JSON object holding its zoneId.
        assertEquals("[{\"zoneId\":\"z1\"}]", url.getQueryParameter("aw_0_1st.adEvents"))
        assertEquals("1", url.getQueryParameter("aw_0_req.gdpr"))
        assertEquals("1YN-", url.getQueryParameter("us_privacy"))
        assertTrue(Regex("[01NC]{14}").matches(url.getQueryParameter("aw_0_req.permissions")!!))
        assertEquals("player-1", url.getQueryParameter("aw_0_1st.playerId"))
        assertTrue("\"aw_0_1st.zonealias\":\"alias1\"" in awaitPost("/dc/selfDeclared").bodyText())

        // The built URL is then fetched itself. The server must see a GET for vast.xml with the
        // zone alias in its query, and the manager gets the single ad a1.
        val (manager, error) = request(url.toString())
        assertNull(error)
        assertEquals("a1", manager!!.ads.single().id)
        assertTrue(server.requests.any { it.method == "GET" && it.pathAndQuery.startsWith("/vast.xml?") && "zonealias=alias1" in it.pathAndQuery })
    }
}
