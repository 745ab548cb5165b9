package com.obleno.obfuscated.omsdk2

import android.content.Context
import com.obleno.obfuscated.adsession.AdSession
import com.obleno.obfuscated.adsession.AdSession2
import com.obleno.obfuscated.adsession.AdSessionConfiguration
import com.obleno.obfuscated.adsession.AdSessionContext
import com.obleno.obfuscated.adsession.AdSessionContextType
import com.obleno.obfuscated.adsession.CreativeType
import com.obleno.obfuscated.adsession.ImpressionType
import com.obleno.obfuscated.adsession.Owner
import com.obleno.obfuscated.adsession.Partner
import com.obleno.obfuscated.adsession.VerificationScriptResource
import com.obleno.obfuscated.checks.OmidPreconditions
import com.obleno.obfuscated.omid.OmSdk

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
        // Activation failures are swallowed here; the isActivated check inside the try turns them
        // into a null result.
        if (!OmSdk.isActivated()) {
            try {
                OmSdk.activator.activate(appContext.applicationContext)
            } catch (e: Exception) {
                // this flow can result in exceptions
            }
        }
        // the impression owner is always native
        val owner : Owner = Owner.NATIVE
        // display creatives have no media events owner
        val mediaEventsOwner = if (creativeType == CreativeType.HTML_DISPLAY || creativeType == CreativeType.NATIVE_DISPLAY) Owner.NONE else Owner.NATIVE

        OmidPreconditions.checkNotNull(creativeType, "CreativeType is null")
        OmidPreconditions.checkNotNull(impressionType, "ImpressionType is null")
        OmidPreconditions.checkNotNull(owner, "Impression owner is null")
        // Owner is fixed to NATIVE, so this and the two checks below throw
        // IllegalArgumentException for any DEFINED_BY_JAVASCRIPT creative or impression type.
        require(owner != Owner.NONE) { "Impression owner is none" }
        require(!(creativeType == CreativeType.DEFINED_BY_JAVASCRIPT && owner == Owner.NATIVE)) {
            "ImpressionType/CreativeType can only be defined as DEFINED_BY_JAVASCRIPT if Impression Owner is JavaScript"
        }
        require(!(impressionType == ImpressionType.DEFINED_BY_JAVASCRIPT && owner == Owner.NATIVE)) {
            "ImpressionType/CreativeType can only be defined as DEFINED_BY_JAVASCRIPT if Impression Owner is JavaScript"
        }
        val adSessionConfiguration = AdSessionConfiguration(
            creativeType,
            impressionType,
            owner,
            mediaEventsOwner,
            false
        )
        // Everything from here on maps failures to a null session instead of an exception.
        return try {
            val omidJsServiceContent = omidJsLoader.loadOmsdkScript()
            OmidPreconditions.checkNotNull(partner, "Partner is null")
            OmidPreconditions.checkNotNull(omidJsServiceContent, "OM SDK JS script content is null")
            OmidPreconditions.checkNotNull(verificationScriptResources, "VerificationScriptResources is null")
            // A 257-character customReferenceData makes this session null.
            require(customReferenceData.length <= 256) { "CustomReferenceData is greater than 256 characters" }
            val adSessionContext = AdSessionContext(
                partner,
                null,
                omidJsServiceContent,
                verificationScriptResources,
                contentUrl,
                customReferenceData,
                AdSessionContextType.NATIVE
            )

            // Checked again because the activation attempt above may have failed silently.
            if (!OmSdk.isActivated())
                throw IllegalStateException("Method called before OM SDK activation")

            OmidPreconditions.checkNotNull(adSessionConfiguration, "AdSessionConfiguration is null")
            OmidPreconditions.checkNotNull(adSessionContext, "AdSessionContext is null")
            AdSession2(adSessionConfiguration, adSessionContext)
        } catch (e: Exception) {
            null
        }
    }
}
