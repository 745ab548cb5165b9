package com.obleno.obfuscated.omsdk2

/**
 * Job object that hands [payload] to [OmsdkTracker.onInteraction] for the given tracker.
 */
internal class OmsdkInitJob(private val owner: OmsdkTracker, private val payload: com.obleno.obfuscated.j1.a) {
    fun run() {
        // Only forwards; all handling of the payload happens in OmsdkTracker.onInteraction.
        OmsdkTracker.onInteraction(owner, payload)
    }
}
