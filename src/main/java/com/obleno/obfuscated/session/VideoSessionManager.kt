/*
 * Keeps a process-wide registry of ad video views keyed by id, plus a weakly held list of session
 * listeners, and routes per-view events (clicks, player state changes, friendly obstruction
 * changes, resets) to each live listener whose adVideoIndex equals the view id. Click and state
 * events are dispatched by launching a coroutine on the matching session's scope. Obstruction
 * changes are applied synchronously to the session's friendlyObstructions list and, when present,
 * its adSession. Cleared listener references are skipped during dispatch and pruned only when a
 * listener is added.
 */
package com.obleno.obfuscated.session

import com.ad.core.video.AdVideoFriendlyObstruction
import com.ad.core.video.AdVideoState
import com.ad.core.video.AdVideoView
import com.iab.omid.library.obleno.adsession.media.InteractionType
import com.obleno.obfuscated.omsdk2.OmsdkInteractionJob
import com.obleno.obfuscated.omsdk3.OmsdkVideoSession
import com.obleno.obfuscated.omsdk3.runPlayerStateCoroutine
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.launch

object VideoSessionManager {
    /**
     * Registering a second view with the same videoViewId replaces the first entry, and
     * getVideoView returns null both for an unknown id and for a view that has been collected.
     */
    val videoViews: MutableMap<Int, WeakReference<AdVideoView>> = mutableMapOf()

    // Listeners are held weakly; cleared references are dropped when a listener is added.
    val listeners: CopyOnWriteArrayList<WeakReference<SessionListener>> = CopyOnWriteArrayList()

    /**
     * Has no members, but every dispatch method casts each live listener to OmsdkVideoSession, so
     * any other implementation that is added would throw ClassCastException on the next event.
     */
    interface SessionListener

    fun registerVideoView(adVideoView: AdVideoView) {
        videoViews[adVideoView.videoViewId] = WeakReference(adVideoView)
    }

    fun unregisterVideoView(adVideoView: AdVideoView) {
        // Removal is by id only, so this also drops a different view registered later under the
        // same id.
        videoViews.remove(adVideoView.videoViewId)
    }

    fun getVideoView(videoViewId: Int): AdVideoView? {
        return videoViews[videoViewId]?.get()
    }

    fun notifyClick(videoViewId: Int) {
        listeners.forEach { listener ->
            val listenerInner = listener.get()
            if (listenerInner != null) {
                val tracker = listenerInner as OmsdkVideoSession
                if (tracker.adVideoIndex == videoViewId) {
                    val scope = tracker.scope
                    // launch returns at once, so notifyClick finishes before the interaction job
                    // runs on the session's scope.
                    scope.launch { OmsdkInteractionJob(tracker, InteractionType.CLICK).run() }
                }
            }
        }
    }

    fun notifyStateChanged(videoViewId: Int, newState: AdVideoState) {
        listeners.forEach { listener ->
            val listenerInner = listener.get()
            if (listenerInner != null) {
                val tracker = listenerInner as OmsdkVideoSession
                if (tracker.adVideoIndex == videoViewId) {
                    // The state is mapped on the calling thread before launching, and only the
                    // mapped player state is handed to the coroutine.
                    val playerState = tracker.mapPlayerState(newState)
                    val scope = tracker.scope
                    scope.launch { tracker.runPlayerStateCoroutine(playerState) }
                }
            }
        }
    }

    fun resetSession(videoViewId: Int) {
        listeners.forEach {
            val listener = it.get()
            if (listener != null) {
                val tracker = listener as OmsdkVideoSession
                if (tracker.adVideoIndex == videoViewId) {
                    // The local list is cleared along with the adSession, so re-adding the same
                    // obstruction later passes the contains check and is registered again.
                    tracker.friendlyObstructions.clear()
                    val adSession = tracker.adSession
                    if (adSession != null) {
                        adSession.removeAllFriendlyObstructions()
                    }
                }
            }
        }
    }

    fun addFriendlyObstruction(videoViewId: Int, friendlyObstruction: AdVideoFriendlyObstruction) {
        listeners.forEach { listener ->
            val listenerInner = listener.get()
            if (listenerInner != null) {
                val tracker = listenerInner as OmsdkVideoSession
                // The contains check keeps duplicates out of the list and out of the adSession;
                // with a null adSession the obstruction is only recorded in the list.
                if (tracker.adVideoIndex == videoViewId && !tracker.friendlyObstructions.contains(friendlyObstruction)) {
                    tracker.friendlyObstructions.add(friendlyObstruction)
                    val adSession = tracker.adSession
                    if (adSession != null) {
                        adSession.addFriendlyObstruction(
                            friendlyObstruction.view,
                            tracker.mapObstructionPurpose(friendlyObstruction.purpose),
                            friendlyObstruction.detailedReason
                        )
                    }
                }
            }
        }
    }

    fun removeFriendlyObstruction(videoViewId: Int, friendlyObstruction: AdVideoFriendlyObstruction) {
        listeners.forEach { listener ->
            val listenerInner = listener.get()
            if (listenerInner != null) {
                val tracker = listenerInner as OmsdkVideoSession
                // An obstruction missing from the local list is ignored here, even if the
                // adSession holds it.
                if (tracker.adVideoIndex == videoViewId && tracker.friendlyObstructions.contains(friendlyObstruction)) {
                    tracker.friendlyObstructions.remove(friendlyObstruction)
                    val adSession = tracker.adSession
                    if (adSession != null) {
                        val view = friendlyObstruction.view
                        // A finished session no longer tracks obstructions.
                        adSession.removeFriendlyObstruction(view)
                    }
                }
            }
        }
    }

    fun addListener(listener: SessionListener) {
        // CopyOnWriteArrayList iterates over a snapshot, so removing entries inside forEach does
        // not disturb the loop.
        listeners.forEach {
            if (it.get() == null) {
                listeners.remove(it)
            }
        }
        val iterator = listeners.iterator()
        while (iterator.hasNext()) {
            // The referent is compared with ==, so a listener that is already present is not added
            // a second time.
            if (iterator.next().get() == listener) {
                return
            }
        }
        listeners.add(WeakReference(listener))
    }
}
