package com.obleno.obfuscated.omsdk2

import com.obleno.obfuscated.logging.Logger
import org.json.JSONObject

/**
 * Job object that runs the OMSDK media events `start` step for the given tracker.
 */
internal class OmsdkStartMediaJob(private val owner: OmsdkTracker, private val duration: Double, private val volume: Float) {
    fun run() {
        Logger.instance.info("OmsdkTracker", "onStart(): Calling OMSDK audioEvents.start(duration=[$duration] sec, volume=[$volume])")
        // When the tracker has no media events, or its inner media events are null, nothing is
        // reported and no error is raised.
        owner.mediaEvents?.let { omsdkMediaEvents ->
            val mediaDuration = duration.toFloat()
            val mediaVolume = volume
            Logger.instance.debug("P:OmsdkMediaEvents", "start() called with: duration = [$mediaDuration], audioPlayerVolume = [$mediaVolume]")
            omsdkMediaEvents.mediaEvents?.let { mediaEvents ->
                // The media duration has to be positive.
                if (mediaDuration <= 0.0f) {
                    throw IllegalArgumentException("Invalid Media duration")
                }
                mediaEvents.a(mediaVolume)
                com.obleno.obfuscated.o.c.b(mediaEvents.a)
                val eventData = JSONObject()
                // Example: duration 30.0 sec and volume 0.5 give duration=30.0 and
                // mediaPlayerVolume=0.5, plus the current deviceVolume.
                com.obleno.obfuscated.m1.a.a(eventData, "duration", mediaDuration)
                com.obleno.obfuscated.m1.a.a(eventData, "mediaPlayerVolume", mediaVolume)
                com.obleno.obfuscated.m1.a.a(eventData, "deviceVolume", com.obleno.obfuscated.k1.h.c().a)
                mediaEvents.a.e.a("start", eventData)
            }
        }
    }
}
