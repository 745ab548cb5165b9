/*
 * Holds the per-view ad video state: the ad manager, the current ad, the rendering surface, a
 * weakly held listener and the requested video state, and passes surface and state changes to
 * AdVideoRegistry under its modelId. setSurface registers the model so the registry can hand the
 * surface to the player, and clearSurface unregisters it. initializeModel subscribes to
 * process-state changes, and cleanupModel unsubscribes. AdVideoRegistry fills in adManager and
 * adItem as ad events arrive.
 */
package com.obleno.obfuscated.advideo

import android.view.Surface
import com.ad.core.analytics.AnalyticsCollector
import com.ad.core.analytics.AnalyticsEvent
import com.ad.core.video.AdVideoState
import com.ad.core.video.internal.AdVideoModelInterface
import com.obleno.obfuscated.context.SdkContext
import com.obleno.obfuscated.lifecycle.ProcessStateTracker
import com.obleno.obfuscated.modules2.AdData2
import com.obleno.obfuscated.modules2.AdManager2
import com.obleno.obfuscated.vast2.ClickTrackingSender
import java.lang.ref.WeakReference

internal class AdVideoModel internal constructor(internal val modelId: Int) : AdVideoModelInterface, ProcessStateTracker.ProcessStateListener {
    internal var adManager: AdManager2? = null
    internal var adItem: AdData2? = null
    internal var surface: Surface? = null
    /**
     * Held weakly so this model does not keep the listener alive; once it is collected, every
     * callback is silently skipped.
     */
    internal var listener: WeakReference<AdVideoModelInterface.Listener?>? = null

    /**
     * Kept locally so the registry can apply it to a player that only appears later, on
     * FirstAdWillInitialize.
     */
    internal var videoState: AdVideoState = AdVideoState.NORMAL

    override fun fireClickTrackingUrls() {
        adItem?.clickTrackingUrls?.forEach {
            ClickTrackingSender.track(it, this.adManager, null, null)
        }
        // The analytics event needs both manager and ad, so it is sent only while an ad is playing
        // (after DidStartPlaying sets adItem and before DidFinishPlaying clears it).
        adManager?.let { manager ->
            adItem?.let { ad ->
                val params = mutableMapOf<String, Any>()
                params.putAll(AnalyticsEvent.buildParams(manager, ad, null))
                val event = AnalyticsEvent(
                    "ad-video-view-click",
                    "ADREP",
                    AnalyticsCollector.Level.INFO,
                    params,
                    manager.analyticsLifecycle?.customData?.params
                )
                SdkContext.analyticsDispatcher?.dispatch(event)
            }
        }
    }

    override fun cleanupModel() {
        this.surface = null

        SdkContext.secondaryTracker?.removeProcessStateListener(this)

        this.listener?.get()?.onCleanupFinished(this.modelId)
    }

    override fun clearSurface() {
        // Must run before the surface is nulled, because unregisterModel reads model.surface to
        // detach it from the player.
        AdVideoRegistry.unregisterModel(modelId)
        this.surface = null
    }

    override fun initializeModel() {
        this.listener?.get()?.onInitializationFinished(this.modelId)

        SdkContext.secondaryTracker?.addProcessStateListener(this)

        // Reports the current state right away, so the listener does not wait for the next
        // process-state change.
        SdkContext.secondaryTracker?.let { tracker ->
            this.listener?.get()?.onAppStateChanged(this.modelId, tracker.isActive())
        }
    }

    override fun onUpdateProcessState(isActive: Boolean) {
        this.listener?.get()?.onAppStateChanged(this.modelId, isActive)
    }

    override fun setAdVideoState(state: AdVideoState) {
        videoState = state
        AdVideoRegistry.setVideoState(modelId, videoState)
    }

    override fun setListener(listener: AdVideoModelInterface.Listener?) {
        this.listener = if (listener != null) WeakReference(listener) else null
    }

    override fun setSurface(surface: Surface) {
        this.surface = surface
        // Assign first: registerModel reads the surface to attach it to an already known player.
        AdVideoRegistry.registerModel(modelId, this)
    }

}
