/*
 * Connects an ad video view to an OMSDK video tracking session and reports changes in the player
 * state to it. Construction registers the tracker with VideoSessionManager and looks up the view
 * and its starting state by the view id in the tracker data. isReady then runs the setup
 * asynchronously: it registers friendly obstructions and the view on the ad session, then starts
 * tracking. processPlayerState routes each new state by session phase. It queues the state before
 * the session starts, reports it while active, and drops it after the session ends. The field
 * currentVideoState lets it skip states that were already reported.
 */
package com.obleno.obfuscated.omsdk3

import com.ad.core.video.AdVideoFriendlyObstruction
import com.ad.core.video.AdVideoFriendlyObstructionPurpose
import com.ad.core.video.AdVideoState
import com.ad.core.video.AdVideoView
import com.iab.omid.library.obleno.adsession.CreativeType
import com.iab.omid.library.obleno.adsession.FriendlyObstructionPurpose
import com.iab.omid.library.obleno.adsession.media.PlayerState
import com.iab.omid.library.obleno.adsession.VerificationScriptResource
import com.obleno.obfuscated.logging.Logger
import com.obleno.obfuscated.omsdk2.OmsdkAdEventsFactory
import com.obleno.obfuscated.omsdk2.OmsdkAdSessionFactory
import com.obleno.obfuscated.omsdk2.OmsdkMediaEventsFactory
import com.obleno.obfuscated.omsdk2.OmsdkTrackerData
import com.obleno.obfuscated.session.VideoSessionManager
import kotlinx.coroutines.launch

class OmsdkVideoSession(
    verificationScriptResources: List<VerificationScriptResource>,
    omsdkAdSessionFactory: OmsdkAdSessionFactory,
    omsdkAdEventsFactory: OmsdkAdEventsFactory,
    omsdkVideoEventsFactory: OmsdkMediaEventsFactory,
    omsdkVideoData: OmsdkTrackerData
) :
    com.obleno.obfuscated.omsdk2.OmsdkTracker(
        omsdkAdSessionFactory,
        omsdkAdEventsFactory,
        omsdkVideoEventsFactory,
        verificationScriptResources,
        omsdkVideoData,
        CreativeType.VIDEO
    ), VideoSessionManager.SessionListener {

    /**
     * Kotlin runs init blocks and property initializers in declaration order, so this runs before
     * adVideoIndex, videoView and currentVideoState below are assigned.
     */
    init {
        VideoSessionManager.addListener(this)
    }

    internal val adVideoIndex = omsdkVideoData.videoViewId
    /**
     * Null when the tracker data has no view id, or when VideoSessionManager returns no view for
     * it; isReady then reports a start error.
     */
    private val videoView: AdVideoView? = adVideoIndex?.let {
        VideoSessionManager.getVideoView(it)
    }
    /**
     * Last state sent to the session, seeded from the view at construction; processPlayerState
     * compares against it and replaces it.
     */
    private var currentVideoState: AdVideoState? = videoView?.state
    internal val friendlyObstructions: ArrayList<AdVideoFriendlyObstruction> = ArrayList()

    /**
     * Returns true at once; the registration and startTracking run later on the scope's coroutine.
     */
    override fun isReady(): Boolean {
        scope.launch {
            // adding friendly obstruction to the ad session
            videoView?.let {
                addFriendlyObstructions(it)

                adSession?.let { session ->
                    // Register the video view on the session unless it is finished or already
                    // registered; any other session holding the view lets it go.
                    session.registerAdView(it)
                } ?: reportSessionStartError()
            } ?: reportSessionStartError()

            // Runs even after a start error has been reported.
            startTracking()
        }

        return true
    }

    fun addFriendlyObstructions(videoView: AdVideoView) {
        // Appends rather than replaces, so a second call passes the first call's obstructions to
        // the session again.
        friendlyObstructions.addAll(videoView.getFriendlyObstructionList())

        friendlyObstructions.forEach {
            // With no ad session, each obstruction is silently skipped.
            adSession?.addFriendlyObstruction(it.view, mapObstructionPurpose(it.purpose), it.detailedReason)
        }
    }

    fun mapObstructionPurpose(obstructionPurpose: AdVideoFriendlyObstructionPurpose): FriendlyObstructionPurpose {
        return when (obstructionPurpose) {
            AdVideoFriendlyObstructionPurpose.CLOSE_AD -> FriendlyObstructionPurpose.CLOSE_AD
            AdVideoFriendlyObstructionPurpose.MEDIA_CONTROLS -> FriendlyObstructionPurpose.VIDEO_CONTROLS
            AdVideoFriendlyObstructionPurpose.NOT_VISIBLE -> FriendlyObstructionPurpose.NOT_VISIBLE
            AdVideoFriendlyObstructionPurpose.OTHER -> FriendlyObstructionPurpose.OTHER
        }
    }

    /**
     * Inverse of the mapping applied to currentVideoState in processPlayerState.
     */
    fun mapPlayerState(adVideoState: AdVideoState): PlayerState {
        return when (adVideoState) {
            AdVideoState.COLLAPSED -> PlayerState.COLLAPSED
            AdVideoState.EXPANDED -> PlayerState.EXPANDED
            AdVideoState.FULLSCREEN -> PlayerState.FULLSCREEN
            AdVideoState.MINIMIZED -> PlayerState.MINIMIZED
            AdVideoState.NORMAL -> PlayerState.NORMAL
        }
    }

    companion object {
        /**
         * Queues the state before the session starts, reports a changed state during the session
         * and drops it once the session is finished.
         */
        fun processPlayerState(tracker: OmsdkVideoSession, state: PlayerState) {
            when {
                // Phases are tested in this order, so a tracker that is neither not-started nor
                // active lands in the else branch.
                tracker.isNotStarted() -> {
                    Logger.info(
                        "OmsdkTracker",
                        "processPlayerState(): Adding pending state $state since ad Session is NOT started yet"
                    )
                    // Only queued here; this method never replays it.
                    tracker.pendingStates.add(state)
                }
                tracker.isActive() -> {
                    // Example: stored FULLSCREEN with FULLSCREEN incoming sends nothing, while
                    // NORMAL is sent and stored. A null stored state maps to null, which differs
                    // from every state, so the first report always passes.
                    if (tracker.currentVideoState?.let { videoState -> tracker.mapPlayerState(videoState) } != state) {
                        Logger.info(
                            "OmsdkTracker",
                            "processPlayerState(): Calling videoEvents.playerStateChange for $state (during active session)"
                        )

                        // Either the wrapper or its inner events object may be null. If so, no
                        // event is sent, but the state below is still recorded.
                        tracker.mediaEvents?.let { mediaEvents ->
                            Logger.debug(
                                "P:OmsdkMediaEvents",
                                "playerStateChange() called with: playerState = [$state]"
                            )
                            mediaEvents.mediaEvents?.let { events ->
                                events.playerStateChange(state)
                            }
                        }
                        tracker.currentVideoState = when (state) {
                            PlayerState.COLLAPSED -> AdVideoState.COLLAPSED
                            PlayerState.EXPANDED -> AdVideoState.EXPANDED
                            PlayerState.FULLSCREEN -> AdVideoState.FULLSCREEN
                            PlayerState.MINIMIZED -> AdVideoState.MINIMIZED
                            PlayerState.NORMAL -> AdVideoState.NORMAL
                        }
                    }
                }
                else -> {
                    Logger.debug("OmsdkTracker", "Dropping PlayerState: $state as the ad session is finished")
                }
            }
        }
    }
}
