package com.obleno.obfuscated.datacollector

import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import com.obleno.core.adFetcher.OblenoAdZone
import com.obleno.datacollector.config.ConfigDataCollector
import com.obleno.datacollector.config.ConfigDynamic
import com.obleno.datacollector.config.ConfigEndpoints
import com.obleno.datacollector.config.ConfigSelfDeclared
import com.obleno.obfuscated.config.AnalyticsConfigManager
import com.obleno.obfuscated.context.SdkContext
import com.obleno.obfuscated.urlbuilder.AdUrlBuilder
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DataCollectorTest {
    private class Post(val path: String, val headers: Headers, val body: String)

    private val posts = LinkedBlockingQueue<Post>()
    private lateinit var server: HttpServer
    private lateinit var base: String

    @Before
    fun setUp() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                posts.add(Post(ex.requestURI.path, ex.requestHeaders, ex.requestBody.readBytes().decodeToString()))
                ex.sendResponseHeaders(200, -1)
                ex.close()
            }
            start()
        }
        base = "http://127.0.0.1:${server.address.port}"
        SdkContext.initialize(RuntimeEnvironment.getApplication())
        AnalyticsConfigManager.start("player-1")
    }

    @After
    fun tearDown() {
        DataCollector.instance.deactivate()
        server.stop(0)
    }

    private fun awaitPost(path: String): Post {
        repeat(300) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            posts.poll(10, TimeUnit.MILLISECONDS)?.let { if (it.path == path) return it }
        }
        fail("no POST to $path")
        throw AssertionError()
    }

    @Test
    fun sensorSamplesArePostedToDynamicWithTheirHeaders() {
        val sensorManager = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensorManager).addSensor(accelerometer)
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE))
        val dynamic = ConfigDynamic(enabled = true, maxUploadSamplesCount = 2)
        DataCollector.instance.activate(ConfigDataCollector(true, base, ConfigEndpoints(dynamic = dynamic)), null)
        // The first sampling cycle starts on the collector's own thread.
        repeat(200) { if (shadowOf(sensorManager).listeners.isEmpty()) Thread.sleep(10) }
        repeat(2) {
            val event = SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(1f, 2f, 3f)).setTimestamp(it + 1L).build()
            shadowOf(sensorManager).sendSensorEventToListeners(event, accelerometer)
        }
        val post = awaitPost("/dynamic")
        assertEquals("player-1", post.headers.getFirst("PlayerID"))
        assertEquals("2", post.headers.getFirst("SchemaVersion"))
        assertEquals("application/json", post.headers.getFirst("Content-Type"))
        assertTrue(post.body, post.body.contains("\"accelerometer\":[{\"x\":1.0,\"y\":2.0,\"z\":3.0,\"timestamp\":1"))
    }

    @Test
    fun adUrlCarriesZoneAndPermissionsAndReachesTheSelfDeclaredCollector() {
        val selfDeclared = ConfigSelfDeclared(enabled = true)
        DataCollector.instance.activate(ConfigDataCollector(true, base, ConfigEndpoints(selfDeclared = selfDeclared)), null)
        var uri: Uri? = null
        // No watch and no Play services here: the URL must still come.
        AdUrlBuilder(zoneAlias = "alias1", zones = setOf(OblenoAdZone("z1")), server = "$base/vast").getUri { uri = it }
        val post = awaitPost("/selfDeclared")
        val url = uri!!
        assertEquals("/vast", url.path)
        assertEquals("alias1", url.getQueryParameter("aw_0_1st.zonealias"))
        assertEquals("[{\"zoneId\":\"z1\"}]", url.getQueryParameter("aw_0_1st.adEvents"))
        assertEquals(14, url.getQueryParameter("aw_0_req.permissions")!!.length)
        assertEquals("1", url.getQueryParameter("aw_0_req.lmt"))
        assertEquals("player-1", url.getQueryParameter("aw_0_1st.playerId"))
        assertTrue(post.body, post.body.contains("\"aw_0_1st.zonealias\":\"alias1\""))
    }
}
