package com.obleno.omsdk.plugin

import android.os.Looper
import androidx.core.app.ComponentActivity
import com.ad.core.adBaseManager.AdEvent
import com.ad.core.adFetcher.model.Ad
import com.ad.core.adFetcher.model.JavaScriptResource
import com.ad.core.adFetcher.model.Verification
import com.ad.core.video.AdVideoView
import com.obleno.obfuscated.adsession.AdSession
import com.obleno.obfuscated.context.SdkContext
import com.obleno.obfuscated.modules2.AdData2
import com.obleno.obfuscated.modules2.AdEventListener
import com.obleno.obfuscated.modules2.AdManager2
import com.obleno.obfuscated.modules2.ModuleEvent
import com.obleno.omsdk.plugin.config.ConfigOmsdkPlugin
import java.lang.reflect.Proxy
import java.net.URL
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

@RunWith(RobolectricTestRunner::class)
class OmsdkPluginTest {
    private val listener get() = OmsdkPlugin::class.java.getDeclaredField("eventListener")
        .apply { isAccessible = true }.get(null) as AdEventListener

    private inline fun <reified T> fake(values: Map<String, Any?>): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ -> values[m.name] } as T

    @Before
    fun start() {
        SdkContext.initialize(RuntimeEnvironment.getApplication())
        OmsdkPlugin.activate(ConfigOmsdkPlugin(enabled = true), null)
    }

    @After
    fun stop() = OmsdkPlugin.deactivate()

    /** Plays one ad with a Verification node through the plugin; returns the one OM session it made. */
    private fun play(adType: Ad.AdType, videoViewId: Int?, vararg types: AdEvent.Type): AdSession {
        val verification = Verification("vendor1", mutableListOf(JavaScriptResource(value = "http://127.0.0.1/v.js")), verificationParameters = "p=1")
        val manager = fake<AdManager2>(mapOf("getVideoViewId" to videoViewId))
        val ad = fake<AdData2>(mapOf("getVerifications" to listOf(verification), "getAdType" to adType, "getId" to "a1", "getDuration" to 30.0))
        val before = AdSession.sessions.size
        listener.attach(manager)
        types.forEach {
            listener.onModuleEvent(ModuleEvent(it, manager, ad))
            shadowOf(Looper.getMainLooper()).idle()
        }
        return AdSession.sessions.drop(before).single()
    }

    @Test
    fun audioAdSessionGetsEveryEventAndFinishes() {
        val session = play(Ad.AdType.AUDIO, null, AdEvent.Type.State.DidStartPlaying, AdEvent.Type.Position.FirstQuartile,
            AdEvent.Type.Position.Midpoint, AdEvent.Type.Position.ThirdQuartile, AdEvent.Type.Position.Complete,
            AdEvent.Type.State.DidFinishPlaying, AdEvent.Type.Position.Complete)
        val script = session.context.verificationScriptResources.single()
        assertEquals(URL("http://127.0.0.1/v.js") to "vendor1", script.resourceUrl to script.vendorKey)
        assertEquals(listOf("sessionStart", "loaded", "impression", "start", "firstQuartile", "midpoint", "thirdQuartile",
            "complete", "sessionFinish"), session.events.map { it.type })
        assertEquals(30f, session.events[3].data["duration"])
    }

    @Test
    fun videoAdSessionMeasuresTheAdVideoView() {
        val view = AdVideoView(Robolectric.buildActivity(ComponentActivity::class.java).setup().get())
        val session = play(Ad.AdType.VIDEO, view.videoViewId, AdEvent.Type.State.DidStartPlaying)
        assertSame(view, session.adView)
        assertEquals(listOf("sessionStart", "loaded", "impression", "start"), session.events.map { it.type })
    }
}
