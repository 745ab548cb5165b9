/*
 * Checks that an SDKError carries its message and that each SDKErrorCode maps to a VAST error
 * code, compared both as VASTErrorCode values and as numbers through toInt.
 */
package com.ad.core.utils

import com.ad.core.macro.VASTErrorCode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SDKErrorTest {

    @Test
    fun mapsSdkErrorsToVastErrorCodes() {
        // buildSdkError takes only the code, so the message comes from the code.
        val wrapperLimit = SDKError.buildSdkError(SDKError.SDKErrorCode.WRAPPER_LIMIT)
        assertEquals("Wrapper limit reached!", wrapperLimit.message)
        assertEquals(302, wrapperLimit.sdkErrorCode.vastErrorCode().toInt())
        assertEquals(VASTErrorCode.XML_PARSING_ERROR, SDKError.SDKErrorCode.PARSING_ERROR.vastErrorCode())
        assertEquals(VASTErrorCode.GENERAL_WRAPPER, SDKError.SDKErrorCode.BAD_VAST_WRAPPER_URL.vastErrorCode())
        assertEquals(900, SDKError.SDKErrorCode.MISSING_AD_SERVER.vastErrorCode().toInt())
    }
}
