package com.obleno.obfuscated.omsdk2

class VolumeSender(private val tracker: OmsdkTracker, private val volume: Float) {
    fun send() {
        // No range check here; the volume goes to the tracker as given.
        tracker.onVolumeChange(volume)
    }
}
