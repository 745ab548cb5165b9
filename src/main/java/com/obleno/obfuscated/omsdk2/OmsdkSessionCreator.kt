package com.obleno.obfuscated.omsdk2

import com.obleno.obfuscated.omsdkaudio.OmsdkAudioSession
import com.iab.omid.library.obleno.adsession.CreativeType
import com.iab.omid.library.obleno.adsession.VerificationScriptResource
import com.obleno.obfuscated.logging.Logger
import com.obleno.obfuscated.omsdk3.OmsdkVideoSession
import java.net.MalformedURLException
import java.net.URL

/**
 * Class that creates an OMSDK session for either an audio or a video creative, depending on the creativeType specified.
 */
class OmsdkSessionCreator(
    private val omsdkAdSessionFactory: OmsdkAdSessionFactory,
    private val omsdkAdEventsFactory: OmsdkAdEventsFactory,
    private val omsdkMediaEventsFactory: OmsdkMediaEventsFactory,
    private val creativeType: CreativeType
) {

    /**
     * Method that creates an OMSDK AdSession given a slightly higher-level set of input parameters.
     *
     * @param verificationScriptResources list of OMSDK VerificationScriptResources for this particular AdSession
     * @param omsdkTrackerData data relevant to the adId and skipDelaySeconds associated with this session
     * @param addValidationResource whether or not to add a validation script resource to the verificationScriptResources array
     *
     * @return an OmsdkTracker instance
     */
    @Throws(MalformedURLException::class)
    fun createSession(verificationScriptResources: MutableList<VerificationScriptResource>, omsdkTrackerData: OmsdkTrackerData, addValidationResource: Boolean): OmsdkTracker {

        // Append available validation resource, if applicable.
        if (addValidationResource) {
            val url = URL("https://cdn.example/static/ads/omsdk-v1_3/omid-validation-verification-script-v1-pinglocal.js")
            val validationResource = VerificationScriptResource.createVerificationScriptResourceWithoutParameters(url)
            // The caller's list is changed in place, so each call with addValidationResource true
            // appends another copy of the validation resource.
            verificationScriptResources.add(validationResource)
            Logger.debug("OmsdkUtil", "toVerificationScriptResources() adding verificationScriptResource = [${validationResource.resourceUrl}]")
        }

        // Only AUDIO and VIDEO are supported. Any other type throws UnsupportedOperationException,
        // and the validation resource has already been added to the list by then.
        return when (creativeType) {
            // Both session types receive the same list instance, including any appended validation
            // resource.
            CreativeType.AUDIO -> OmsdkAudioSession(verificationScriptResources, omsdkAdSessionFactory, omsdkAdEventsFactory, omsdkMediaEventsFactory, omsdkTrackerData)
            CreativeType.VIDEO -> OmsdkVideoSession(
                    verificationScriptResources,
                    omsdkAdSessionFactory,
                    omsdkAdEventsFactory,
                    omsdkMediaEventsFactory,
                    omsdkTrackerData
            )
            else -> throw UnsupportedOperationException("Unsupported creative type: $creativeType")
        }
    }
}
