package com.obleno.obfuscated.omsdk2

import com.iab.omid.library.obleno.adsession.media.InteractionType

/**
 * Job object that hands [payload] to [OmsdkTracker.onInteraction] for the given tracker.
 */
internal class OmsdkInitJob(private val owner: OmsdkTracker, private val payload: InteractionType) {
    fun run() {
        // Only forwards; all handling of the payload happens in OmsdkTracker.onInteraction.
        owner.onInteraction(payload)
    }
}
