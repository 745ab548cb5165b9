package com.obleno.obfuscated.omsdk2

import com.iab.omid.library.obleno.adsession.media.InteractionType

/**
 * Job object that hands [interactionType] to [OmsdkTracker.onInteraction] for the given tracker.
 */
internal class OmsdkInteractionJob(private val owner: OmsdkTracker, private val interactionType: InteractionType) {
    fun run() {
        // Only forwards; all handling of the payload happens in OmsdkTracker.onInteraction.
        owner.onInteraction(interactionType)
    }
}
