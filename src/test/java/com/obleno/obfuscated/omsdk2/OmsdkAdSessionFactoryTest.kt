/*
 * Creates Open Measurement ad sessions through OmsdkAdSessionFactory using a single localhost
 * verification script. It checks that the session carries the scripts, the bundled OM JS, the
 * partner name, and a media-events owner that depends on the creative type. A separate test
 * separates failures the factory turns into null from those it lets through as exceptions.
 */
package com.obleno.obfuscated.omsdk2

import com.iab.omid.library.obleno.adsession.CreativeType
import com.iab.omid.library.obleno.adsession.ImpressionType
import com.iab.omid.library.obleno.adsession.Owner
import com.iab.omid.library.obleno.adsession.VerificationScriptResource
import com.obleno.obfuscated.omsdk.SdkInfo
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OmsdkAdSessionFactoryTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Builds the factory from the SDK's partner and a JS loader over the Robolectric application.
     */
    private val factory = OmsdkAdSessionFactory(SdkInfo.partner, OmsdkJsLoader(context), context)
    private val scripts = listOf(
        VerificationScriptResource.createVerificationScriptResourceWithoutParameters(URL("http://127.0.0.1/verify.js"))
    )

    @Test
    fun createsNativeSessionWithBundledOmJs() {
        val session = factory.createAdSession(scripts, CreativeType.VIDEO, ImpressionType.BEGIN_TO_RENDER, "", "")!!
        assertEquals(scripts, session.context.verificationScriptResources)
        // The OM JS comes from the bundled asset that OmsdkJsLoader reads, not from the network.
        assertTrue(session.context.omidJsScriptContent.startsWith("// Placeholder"))
        assertEquals("examplepartner", session.context.partner.name)
        assertEquals(Owner.NATIVE, session.configuration.mediaEventsOwner)
        val display = factory.createAdSession(scripts, CreativeType.HTML_DISPLAY, ImpressionType.BEGIN_TO_RENDER, "", "")!!
        // A video creative gets native media events, while an HTML display creative gets none.
        assertEquals(Owner.NONE, display.configuration.mediaEventsOwner)
    }

    @Test
    fun badContextGivesNullButBadConfigurationThrows() {
        // A 257-character value in the last argument fails while the context is built, and the
        // factory returns null.
        assertNull(factory.createAdSession(scripts, CreativeType.AUDIO, ImpressionType.BEGIN_TO_RENDER, "", "x".repeat(257)))
        assertThrows(IllegalArgumentException::class.java) {
            // An audio creative with a JavaScript-defined impression type is rejected with an
            // exception that is not caught.
            factory.createAdSession(scripts, CreativeType.AUDIO, ImpressionType.DEFINED_BY_JAVASCRIPT, "", "")
        }
    }
}
