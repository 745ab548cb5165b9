/*
 * Audio flavour of OmsdkTracker: hands the session, ad-event and media-event factories,
 * verification resources and tracker data to the base class with the AUDIO creative type. Its only
 * own behaviour is how readiness is reported.
 */
package com.obleno.obfuscated.omsdkaudio

import com.iab.omid.library.obleno.adsession.CreativeType
import com.iab.omid.library.obleno.adsession.VerificationScriptResource
import com.obleno.obfuscated.omsdk2.OmsdkAdEventsFactory
import com.obleno.obfuscated.omsdk2.OmsdkAdSessionFactory
import com.obleno.obfuscated.omsdk2.OmsdkMediaEventsFactory
import com.obleno.obfuscated.omsdk2.OmsdkTracker
import com.obleno.obfuscated.omsdk2.OmsdkTrackerData
import kotlinx.coroutines.launch

class OmsdkAudioSession(
        verificationScriptResources: List<VerificationScriptResource>,
        omsdkAdSessionFactory: OmsdkAdSessionFactory,
        omsdkAdEventsFactory: OmsdkAdEventsFactory,
        omsdkAudioEventsFactory: OmsdkMediaEventsFactory,
        omsdkAudioTrackerData: OmsdkTrackerData
) : OmsdkTracker(
        omsdkAdSessionFactory, omsdkAdEventsFactory, omsdkAudioEventsFactory, verificationScriptResources, omsdkAudioTrackerData,
        CreativeType.AUDIO
) {

    /**
     * Returns true at once while startTracking runs later in a coroutine on the base scope, so
     * tracking may not have begun yet; every call launches another startTracking.
     */
    override fun isReady(): Boolean {
        scope.launch {
            startTracking()
        }
        return true
    }
}
