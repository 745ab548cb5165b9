/*
 * Checks replaceMacros on tracking URLs: macros are filled from a MacroContext and URL-encoded,
 * unknown macros stay as written, and fallbacks apply when no context is given.
 */
package com.obleno.obfuscated.macros

import com.ad.core.macro.VASTErrorCode
import com.obleno.obfuscated.vast2.MacroContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class MacroUtilsTest {
    @Test
    fun expandsTrackingUrlMacros() {
        val context = MacroContext(
            timestamp = Date(0), cacheBusting = 12345678, contentPlayHead = 65.25, errorCode = VASTErrorCode.GENERAL_WRAPPER
        )
        val url = "http://127.0.0.1/t?e=[ERRORCODE]&cb=%5BCACHEBUSTING%5D&ts=[timestamp]&ph=[CONTENTPLAYHEAD]&x=[NOPE]&m=[MEDIAPLAYHEAD]"
        val expanded = url.replaceMacros(context)
        // 65.25 s is 1 min 5.25 s, so the play head becomes 00:01:05.250 with encoded colons, and
        // the percent-encoded CACHEBUSTING macro is replaced too.
        assertEquals("http://127.0.0.1/t?e=300&cb=12345678&ph=00%3A01%3A05.250&x=[NOPE]&m=-1", expanded.replace(Regex("&ts=[^&]*"), ""))
        assertTrue(expanded, expanded.contains("&ts=1970-01-01T00%3A00%3A00.000"))
    }

    @Test
    fun fallsBackWithoutContext() {
        val expanded = "[CACHEBUSTING]/[IFA]/[LIMITADTRACKING]".replaceMacros(null)
        // Without a context, cache busting gives 8 digits, IFA gives -2 and LIMITADTRACKING gives
        // 1.
        assertTrue(expanded, expanded.matches(Regex("\\d{8}/-2/1")))
    }
}
