/*
 * Singleton that joins ad video models, keyed by view id, to the ad players of the managers that
 * use those ids, driven by ad lifecycle events. On FirstAdWillInitialize it binds a manager and
 * player to the model and applies the model's stored video state. DidStartPlaying and
 * DidFinishPlaying attach and detach the surface and report the click-through URL. AllAdsCompleted
 * resets and releases the player. Of the player callbacks, only size changes are forwarded to the
 * model's listener. Models enter the map through registerModel and leave through unregisterModel.
 */
package com.obleno.obfuscated.advideo

import com.ad.core.adBaseManager.AdEvent
import com.ad.core.adBaseManager.AdPlayer
import com.ad.core.video.AdVideoState
import com.obleno.obfuscated.modules2.AdEventListener
import com.obleno.obfuscated.modules2.AdManager2
import com.obleno.obfuscated.modules2.ModuleEvent
import java.lang.ref.WeakReference

internal object AdVideoRegistry : AdEventListener, AdPlayer.Listener {
    internal val adVideoModels: MutableMap<Int, AdVideoModel> = mutableMapOf()
    /**
     * Players are held weakly and keyed by the same view id as the models; a collected player
     * turns every surface or state call into a no-op.
     */
    private val players: MutableMap<Int, WeakReference<AdPlayer?>> = mutableMapOf()

    override fun onModuleEvent(event: ModuleEvent) {
        when(event.type) {
            AdEvent.Type.State.FirstAdWillInitialize -> {
                event.adManager.videoViewId?.let {
                    adVideoModels[it]?.adManager = event.adManager
                    val player = event.adManager.adPlayer
                    if (player != null) {
                        players[it] = WeakReference(player)
                        player.addListener(this)
                        // Applies a state set before any player existed, for example a state
                        // chosen by the view before the first ad initialized.
                        adVideoModels[it]?.let { model -> player.setVideoState(model.videoState) }
                    }
                }
            }
            AdEvent.Type.State.AllAdsCompleted -> {
                event.adManager.videoViewId?.let {
                    val player = event.adManager.adPlayer
                    if (player != null) {
                        // Puts the player back to NORMAL before releasing it, so a non-normal
                        // state does not outlive the ad session.
                        player.setVideoState(AdVideoState.NORMAL)
                        player.removeListener(this)
                    }
                    players.remove(it)
                    adVideoModels[it]?.adManager = null
                }
            }
            AdEvent.Type.State.DidStartPlaying -> {
                event.adManager.videoViewId?.let { modelId ->
                    adVideoModels[modelId]?.let {
                        // Only attached here if the model already has a surface; otherwise
                        // registerModel attaches it once setSurface is called.
                        it.surface?.let { surface ->
                            players[modelId]?.get()?.setVideoSurface(surface)
                        }
                        it.adItem = event.ad
                        val clickThroughUrl = event.ad?.clickThroughUrl
                        it.listener?.get()?.onVideoClickThroughChanged(it.modelId, clickThroughUrl)
                    }
                }
            }
            AdEvent.Type.State.DidFinishPlaying -> {
                event.adManager.videoViewId?.let { modelId ->
                    adVideoModels[modelId]?.let {
                        // Listener gets null first, so the view stops offering a click-through
                        // before the ad item is dropped.
                        it.listener?.get()?.onVideoClickThroughChanged(it.modelId, null)
                        it.adItem = null
                        it.surface?.let {surface ->
                            players[modelId]?.get()?.clearVideoSurface(surface)
                        }
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * Nothing to do on attach; all binding happens on FirstAdWillInitialize.
     */
    override fun attach(adManager: AdManager2) {
    }

    override fun onBuffering() {
    }

    override fun onBufferingFinished() {
    }

    override fun onEnded() {
    }

    override fun onError(error: String) {
    }

    override fun onLoading(value: Int?) {
    }

    override fun onLoadingFinished(value: Int?) {
    }

    override fun onMetadata(metadataList: List<AdPlayer.MetadataItem>) {
    }

    override fun onPause() {
    }

    override fun onPlay() {
    }

    override fun onResume() {
    }

    override fun onSeekToTrackEnd(trackIndex: Int) {
    }

    override fun onTrackChanged(trackIndex: Int) {
    }

    override fun onVolumeChanged(volume: Float) {
    }

    override fun onVideoSizeChanged(player: AdPlayer, width: Int, height: Int) {
        // Find the model id whose registered player reported the size change
        val modelId = players.keys.firstOrNull { players[it]?.get() == player }
        modelId?.let {
            adVideoModels[modelId]?.let { model ->
                model.listener?.get()?.onVideoSizeChanged(model.modelId, width, height)
            }
        }
    }

    fun registerModel(modelId: Int, adVideoModel: AdVideoModel) {
        adVideoModels[modelId] = adVideoModel
        // With no surface yet, nothing is attached here, and the model is only stored.
        adVideoModel.surface?.let {
           // Null when no ad session has bound a player to this id; the surface is then attached
           // on DidStartPlaying.
           val player = players[modelId]?.get()
            player?.addListener(this)
            player?.setVideoSurface(it)
        }
    }

    fun unregisterModel(modelId: Int) {
        adVideoModels[modelId]?.let {
            // The player is only detached if the model still holds its surface, which is why
            // clearSurface calls this before nulling it.
            it.surface?.let { surface ->
                val player = players[modelId]?.get()
                player?.clearVideoSurface(surface)
                player?.removeListener(this)
            }
        }
        adVideoModels.remove(modelId)
    }

    fun clear() {
        // Empties both maps, so later events find no model or player for any id.
        adVideoModels.clear()
        players.clear()
    }

    internal fun setVideoState(modelId: Int, videoState: AdVideoState) {
        // Silently does nothing without a live player; the caller's model keeps the state for
        // FirstAdWillInitialize to apply.
        players[modelId]?.get()?.setVideoState(videoState)
    }
}
