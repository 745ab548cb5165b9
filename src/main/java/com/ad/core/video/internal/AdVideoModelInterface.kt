package com.ad.core.video.internal

import android.view.Surface
import com.ad.core.video.AdVideoState

/**
 * Contract between the service and a single video model. Every listener callback carries the vid
 * so the service can route the reply to the matching client.
 */
internal interface AdVideoModelInterface {
    fun setListener(listener: Listener?)
    fun initializeModel()
    fun cleanupModel()
    fun setAdVideoState(adVideoState: AdVideoState)

    fun setSurface(surface: Surface)
    fun clearSurface()
    fun fireClickTrackingUrls()

    // all events are relayed to the service that then signals it to the correct view
    interface Listener{
        fun onAppStateChanged(vid: Int, isInForeground: Boolean)
        fun onInitializationFinished(vid: Int)
        fun onCleanupFinished(vid: Int)
        fun onVideoSizeChanged(vid: Int, width: Int, height: Int)
        fun onVideoClickThroughChanged(vid: Int, videoClickThrough: String?)
    }
}
