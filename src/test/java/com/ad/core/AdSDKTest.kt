package com.ad.core

import com.ad.core.adFetcher.AdTestSupport.await
import com.ad.core.adFetcher.AdTestSupport.paths
import com.ad.stubs.StandInServer
import com.obleno.obfuscated.analytics3.AnalyticsDispatcher
import com.obleno.obfuscated.context.SdkContext
import com.obleno.obfuscated.modules2.ModuleRegistry
import com.obleno.obfuscated.zcconfig.configUrlFormat
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The SDK's start registers its modules, sets its analytics sink and fetches the config; release undoes it. */
@RunWith(RobolectricTestRunner::class)
class AdSDKTest {
    @Test
    fun startsAndReleasesTheSdk() {
        // Port 0 lets the system pick a free port, and baseUrl carries the port it chose.
        val server = StandInServer(Files.createTempDirectory("cfg").toFile(), 0).start()
        try {
            // This is set before initialize because the fetch puts the installation id in place of
            // %s, so the server should see /inst-1.json.
            configUrlFormat = server.baseUrl + "/%s.json"
            AdSDK.initialize(RuntimeEnvironment.getApplication(), "inst-1", "player-1")
            assertEquals(setOf("omsdk", "interactiveAd", "dataCollector"), ModuleRegistry.modules.keys)
            assertTrue(AdSDK.analyticsCollector is AnalyticsDispatcher)
            await { "/inst-1.json" in paths(server) }
            AdSDK.release()
            // The foreground-state service never connected here; its binding goes all the same.
            assertTrue(shadowOf(RuntimeEnvironment.getApplication()).boundServiceConnections.isEmpty())
            assertTrue(ModuleRegistry.modules.isEmpty())
            assertNull(AdSDK.analyticsCollector)
            assertNull(SdkContext.appContext)
        } finally {
            server.stop()
        }
    }
}
