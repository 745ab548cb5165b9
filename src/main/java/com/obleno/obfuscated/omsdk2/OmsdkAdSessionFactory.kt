package com.obleno.obfuscated.omsdk2

import android.content.Context
import com.iab.omid.library.obleno.adsession.AdSession
import com.iab.omid.library.obleno.adsession.AdSessionConfiguration
import com.iab.omid.library.obleno.adsession.AdSessionContext
import com.iab.omid.library.obleno.adsession.CreativeType
import com.iab.omid.library.obleno.adsession.ImpressionType
import com.iab.omid.library.obleno.adsession.Owner
import com.iab.omid.library.obleno.adsession.Partner
import com.iab.omid.library.obleno.adsession.VerificationScriptResource
import com.iab.omid.library.obleno.Omid

class OmsdkAdSessionFactory(
    private val partner: Partner,
    private val omidJsLoader: OmsdkJsLoader,
    private val context: Context
) {
    private val appContext: Context = context.applicationContext

    /**
     * Returns null when the OM SDK JS, the reference data or activation fails. The type checks
     * before the try throw to the caller instead.
     */
    fun createAdSession(
        verificationScriptResources: List<VerificationScriptResource>,
        creativeType: CreativeType,
        impressionType: ImpressionType,
        contentUrl: String,
        customReferenceData: String
    ): AdSession? {
        // Activation failures are swallowed here; the isActive check inside the try turns them
        // into a null result.
        if (!Omid.isActive()) {
            try {
                Omid.activate(appContext.applicationContext)
            } catch (e: Exception) {
                // this flow can result in exceptions
            }
        }
        // the impression owner is always native
        val owner : Owner = Owner.NATIVE
        // display creatives have no media events owner
        val mediaEventsOwner = if (creativeType == CreativeType.HTML_DISPLAY || creativeType == CreativeType.NATIVE_DISPLAY) Owner.NONE else Owner.NATIVE

        // Owner is fixed to NATIVE, so this throws IllegalArgumentException for any
        // DEFINED_BY_JAVASCRIPT creative or impression type.
        val adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(
            creativeType,
            impressionType,
            owner,
            mediaEventsOwner,
            false
        )
        // Everything from here on maps failures to a null session instead of an exception.
        return try {
            val omidJsServiceContent = omidJsLoader.loadOmsdkScript()
            // A 257-character customReferenceData makes this session null.
            val adSessionContext = AdSessionContext.createNativeAdSessionContext(
                partner,
                omidJsServiceContent,
                verificationScriptResources,
                contentUrl,
                customReferenceData
            )

            // Fails too when the activation attempt above failed silently.
            AdSession.createAdSession(adSessionConfiguration, adSessionContext)
        } catch (e: Exception) {
            null
        }
    }
}
