package com.obleno.obfuscated.zcconfig

import android.content.Context
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.ad.core.AdSDK
import com.ad.core.adFetcher.AdTestSupport.await
import com.ad.core.analytics.AnalyticsCollector
import com.ad.core.analytics.AnalyticsConnector
import com.ad.core.analytics.AnalyticsEvent
import com.ad.stubs.StandInServer
import com.obleno.core.analytics.internal.UploadAnalyticsWorker
import com.obleno.core.zc.model.ZCConfig
import com.obleno.obfuscated.config.AnalyticsConfigManager
import com.obleno.obfuscated.context.SdkContext
import com.obleno.obfuscated.datacollector.DataCollector
import com.obleno.obfuscated.manager2.InteractivityManager
import com.obleno.omsdk.plugin.OmsdkPlugin
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Starts the SDK (AdSDK.initialize) against the stand-in server. Its own sandbox (the
 * instrumentedPackages entry), free of the ZC state other classes leave; each start reads the
 * cache. Test b starts the SDK again after release, so it also sees the analytics listener added back.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.obleno.obfuscated.zcconfig"])
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class RemoteConfigTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * Uses a concurrent list, because events may be logged from SDK threads while the test reads
     * it.
     */
    private val received = CopyOnWriteArrayList<AnalyticsEvent>()
    private val appConnector = object : AnalyticsConnector {
        override fun onLog(analyticsEvent: AnalyticsEvent) { received += analyticsEvent }
        override fun onSend() {}
    }
    /**
     * Some values are out of range on purpose: maxPrecisionDecimals 25 is expected back as 20 and
     * maxMicOpen 45.0 as 30.0. The zc category is set to error, above the info default. The
     * connector's projectId and region show up again in the upload path and the signature's
     * credential.
     */
    private val config = """{"general": {"location": {"enabled": true, "maxPrecisionDecimals": 25}},
        "modules": {"omsdk": {"enabled": true}, "interactiveAd": {"enabled": true, "maxMicOpen": 45.0},
          "dataCollector": {"enabled": false}},
        "analytics": {"defaultLevel": "info", "categories": {"zc": {"level": "error"}},
          "connectors": {"pinpoint": {"accessKey": "AK", "secretAccessKey": "SK", "region": "eu-west-1",
            "projectId": "p1", "minimumSendInterval": 1.0}}}}"""

    @Before
    fun setUp() {
        // With a synchronous executor, work that the test driver releases runs at once on the
        // calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Points uploads at port 1 on loopback, where nothing answers, until test b points them at
        // its own server.
        UploadAnalyticsWorker.eventsEndpointBase = "http://127.0.0.1:1"
    }

    @After
    fun release() = AdSDK.release()

    private fun start(id: String) {
        AdSDK.initialize(ctx, id, "player")
        // The collector is created by initialize, so the connector is added again after every
        // start.
        AdSDK.analyticsCollector!!.add(appConnector)
    }

    /**
     * The fromCache flag separates a load from the cache from a load from the network.
     */
    private fun loaded(id: String, fromCache: Boolean) = received.any { it.id == id && it.params["fromCache"] == fromCache }

    /** A stand-in server that serves the config for installation [id]; the config URL points at it. */
    private fun serve(id: String): StandInServer {
        val folder = Files.createTempDirectory("zc").toFile()
        File(folder, "adsdk").mkdir()
        File(folder, "adsdk/$id.json").writeText(config)
        // Sets configUrlFormat as a side effect, so the next start fetches adsdk/<id>.json from
        // this server.
        return StandInServer(folder, 0).start().also { configUrlFormat = "${it.baseUrl}/adsdk/%s.json" }
    }

    /** A listener that counts the configs it is given; it may remove itself from the first one. */
    private class Counting(val removeItself: Boolean) : ConfigListener {
        var updates = 0
        override fun onConfigUpdated(config: ZCConfig, eventType: ConfigUpdateType) {
            updates++
            if (removeItself) ZcConfigManager.removeListener(this)
        }
    }

    @Test
    fun a_cachedConfigIsUsedWhenTheServerIsDown() {
        // Seeds the cache that a start reads, using the zcConfig key in the zc.json preferences.
        ctx.getSharedPreferences("zc.json", Context.MODE_PRIVATE).edit().putString("zcConfig", config).commit()
        // Binds an ephemeral loopback port and closes it at once, so a connection to it is
        // refused.
        val closedPort = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        configUrlFormat = "http://127.0.0.1:$closedPort/adsdk/%s.json"
        start("inst1")

        // interactiveAd is started with its config as validateConfig clamps it (45 -> 30).
        await { InteractivityManager.config.maxMicOpen == 30.0 }
        assertNotNull(OmsdkPlugin.model)
        // The cached value of 25 is clamped to 20.
        assertEquals(20, ZcConfigManager.config.general.location.maxPrecisionDecimals)
        // The analytics section survives the cache (fillMissingModules).
        assertEquals("AK", ZcConfigManager.config.analytics.connectors["pinpoint"]?.accessKey)
        // One start logs both events: the cache loaded with fromCache true, and the network fetch
        // failed with fromCache false.
        assertTrue(loaded("zc-load-ok", true) && loaded("zc-load-error", false))
        // dataCollector is disabled in the config, so the collector stays inactive.
        assertFalse(DataCollector.active)

        // A start after release, with the server still down, starts the cached config's modules again.
        AdSDK.release()
        start("inst1")
        // The second start needs no server: the cached config alone brings OmsdkPlugin back.
        await { OmsdkPlugin.model != null }
    }

    @Test
    fun b_fetchedConfigStartsModulesAndTheWorkerPostsASignedBatch() {
        val server = serve("inst2")
        try {
            UploadAnalyticsWorker.eventsEndpointBase = server.baseUrl
            // A batch of test a waits for a network that its WorkManager never gets.
            ctx.getSharedPreferences("upload_worker", Context.MODE_PRIVATE).edit().clear().commit()
            start("inst2")

            await { loaded("zc-load-ok", false) }
            // The first request the server sees is the config GET for this installation.
            assertEquals("GET /adsdk/inst2.json", server.requests.first().let { "${it.method} ${it.pathAndQuery}" })
            assertNotNull(OmsdkPlugin.model)

            SdkContext.analyticsDispatcher!!.dispatch(
                AnalyticsEvent("app-event", "APP", AnalyticsCollector.Level.INFO, mapOf("count" to 2, "name" to "x")))
            assertTrue(received.any { it.id == "app-event" })
            // Runs the main looper's clock 2 s ahead, so any delayed dispatch on it runs before
            // the upload work is released.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            val driver = WorkManagerTestInitHelper.getTestDriver(ctx)!!
            WorkManager.getInstance(ctx).getWorkInfosByTag(UploadAnalyticsWorker::class.java.name).get()
                .forEach { driver.setAllConstraintsMet(it.id) }
            val posted = { server.requests.lastOrNull { it.method == "POST" && "app-event" in it.bodyText() } }
            // Done means the POST arrived and the upload_worker store is empty, that is, the sent
            // batch was removed.
            await { posted() != null && ctx.getSharedPreferences("upload_worker", Context.MODE_PRIVATE).all.isEmpty() }

            val post = posted()!!
            assertEquals("/v1/apps/p1/events", post.pathAndQuery)
            val authorization = post.headers["Authorization"]!!.single()
            // The Authorization value must match the AWS Signature Version 4 form: access key,
            // date, the config's region and the mobiletargeting service, signed headers ending in
            // host;x-amz-date, and a 64-hex-digit signature.
            assertTrue(authorization, Regex("AWS4-HMAC-SHA256 Credential=AK/\\d{8}/eu-west-1/mobiletargeting/aws4_request, " +
                "SignedHeaders=\\S*host;x-amz-date, Signature=[0-9a-f]{64}").matches(authorization))
            assertNotNull(post.headers["X-amz-date"])
            // The batch is keyed by the SDK's uniqueId, which is also the endpoint's UserId.
            val batch = JSONObject(post.bodyText()).getJSONObject("BatchItem").getJSONObject(AnalyticsConfigManager.uniqueId)
            assertEquals(AnalyticsConfigManager.uniqueId, batch.getJSONObject("Endpoint").getJSONObject("User").getString("UserId"))
            assertEquals("CUSTOM", batch.getJSONObject("Endpoint").getString("ChannelType"))
            // Events is an object keyed by event id, so its values are collected into a list
            // before checking types.
            val events = batch.getJSONObject("Events").let { e -> e.keys().asSequence().map { e.getJSONObject(it) }.toList() }
            val types = events.map { it.getString("EventType") }
            // zc-load-ok is INFO in category ZC, which the config keeps at ERROR.
            assertTrue(types.toString(), "_session.start" in types && "app-event" in types && "zc-load-ok" !in types)
            val appEvent = events.single { it.getString("EventType") == "app-event" }
            assertEquals(2.0, appEvent.getJSONObject("Metrics").getDouble("count"), 0.0)
            assertEquals("x", appEvent.getJSONObject("Attributes").getString("name"))
            assertNotNull(appEvent.getJSONObject("Session").getString("StartTimestamp"))
            assertFalse(DataCollector.active)
        } finally {
            server.stop()
        }
    }

    @Test
    fun c_aListenerMayRemoveItselfWhenTheConfigArrives() {
        val server = serve("inst3")
        try {
            // The listener after the one that removes itself is still called.
            val listeners = listOf(Counting(removeItself = true), Counting(removeItself = false))
            listeners.forEach { ZcConfigManager.addListener(it) }
            start("inst3")
            await { loaded("zc-load-ok", false) }
            // Each listener is called once: removing itself during the callback neither skips the
            // next listener nor calls itself again.
            assertEquals(listOf(1, 1), listeners.map { it.updates })
        } finally {
            server.stop()
        }
    }

    @Test
    fun d_aStartWhileTheFirstFetchWaitsKeepsOneUploader() {
        ctx.getSharedPreferences("zc.json", Context.MODE_PRIVATE).edit().putString("zcConfig", config).commit()
        // Starts from an empty batch store, so the count below reflects only this test.
        val batches = ctx.getSharedPreferences("upload_worker", Context.MODE_PRIVATE).apply { edit().clear().commit() }
        val server = serve("inst4")
        // Keeps the served URL before configUrlFormat is pointed at the silent socket.
        val served = configUrlFormat
        // The first fetch gets no answer; the second start cancels it, and both hand the config to the listeners.
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { silent ->
            configUrlFormat = "http://127.0.0.1:${silent.localPort}/adsdk/%s.json"
            start("inst4")
            // The listener is added after the first start but before the second, yet it still gets
            // both updates.
            val listener = Counting(removeItself = false).also { ZcConfigManager.addListener(it) }
            configUrlFormat = served
            start("inst4")
            await { listener.updates == 2 }
        }
        server.stop()
        // Dispatching after both starts checks that only one uploader stores the event.
        SdkContext.analyticsDispatcher!!.dispatch(AnalyticsEvent("app-event", "APP", AnalyticsCollector.Level.INFO, emptyMap()))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // A second uploader would store the event in a second batch, making the count 2.
        assertEquals(1, batches.all.values.count { "app-event" in it.toString() })
    }
}
