package com.obleno.obfuscated.omsdk2

import com.obleno.obfuscated.logging.Logger

/**
 * Job object that runs the OMSDK media events `start` step for the given tracker.
 */
internal class OmsdkStartMediaJob(private val owner: OmsdkTracker, private val duration: Double, private val volume: Float) {
    fun run() {
        Logger.info("OmsdkTracker", "onStart(): Calling OMSDK audioEvents.start(duration=[$duration] sec, volume=[$volume])")
        // When the tracker has no media events, or its inner media events are null, nothing is
        // reported and no error is raised.
        owner.mediaEvents?.let { omsdkMediaEvents ->
            val mediaDuration = duration.toFloat()
            val mediaVolume = volume
            Logger.debug("P:OmsdkMediaEvents", "start() called with: duration = [$mediaDuration], audioPlayerVolume = [$mediaVolume]")
            omsdkMediaEvents.mediaEvents?.let { mediaEvents ->
                // The media duration has to be positive.
                mediaEvents.start(mediaDuration, mediaVolume)
            }
        }
    }
}
