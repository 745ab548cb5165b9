/*
 * Defines the vocabulary of play events. It is a sealed hierarchy of string-valued event types,
 * split into state changes, playback positions and other events, plus an event interface that
 * carries an optional ad, its type and an optional map of extra data. State and Position types
 * convert internally to Tracking event types so that tracking URLs can be matched to them.
 * Positions also report the point in playback at which they fire; Progress carries its own point.
 */
package com.ad.core.adBaseManager

import com.ad.core.adFetcher.model.Tracking

/** Play events sent by [AdBaseManager]. Typically represents state changes of [AdPlayer]. */
interface AdEvent {
    /** The type of play event */
    sealed class Type(val value: String) {

        /** Events that describe the state of the AdBaseManager. */
        sealed class State(value: String) : Type(value) {
            /**
             * Each state's value string is its name in snake case, for example DidStartPlaying is
             * "did_start_playing".
             */
            object Unknown : State("unknown")
            object FirstAdWillInitialize : State("first_ad_will_initialize")
            object Initialized : State("initialized")
            object PreparingForPlay : State("preparing_for_play")
            object ReadyForPlay : State("ready_for_play")
            object WillStartBuffering : State("will_start_buffering")
            object DidFinishBuffering : State("did_finish_buffering")
            object DidStartPlaying : State("did_start_playing")
            object DidResumePlaying : State("did_resume_playing")
            object DidPausePlaying : State("did_pause_playing")
            object DidFinishPlaying : State("did_finish_playing")
            object Completed : State("completed")
            object AllAdsCompleted : State("all_ads_completed")
            object DidSkip : State("did_skip")
            object NotUsed : State("not_used")
            object AdUpdated : State("ad_updated")
            /**
             * Only skip, not-used, pause and resume have a tracking counterpart. Every other state
             * returns null, so callers must treat null as "no tracking event for this state".
             */
            internal fun toTrackingEvent(): Tracking.EventType? {
                return when (this) {
                    is DidSkip -> Tracking.EventType.SKIP
                    is NotUsed -> Tracking.EventType.NOT_USED
                    is DidPausePlaying -> Tracking.EventType.PAUSE
                    is DidResumePlaying -> Tracking.EventType.RESUME
                    else -> null
                }
            }
        }

        /** Playback progress positions of an ad. */
        sealed class Position(value: String) : Type(value) {
            companion object {
                /**
                 * Lists every fixed position in playback order, from Loaded to Complete, and
                 * builds a new list on each call. Progress is left out because each instance has
                 * its own position.
                 */
                fun defaultPositions(): List<Position> {
                    return listOf(
                        Loaded,
                        Start,
                        FirstQuartile,
                        Midpoint,
                        ThirdQuartile,
                        Complete
                    )
                }
            }
            /**
             * True for every fixed position and false only for Progress instances, which matches
             * what defaultPositions contains.
             */
            internal val isDefault: Boolean
                get() = this !is Progress

            object Loaded: Position("loaded")
            object Start: Position("start")
            object FirstQuartile : Position("first_quartile")
            object Midpoint : Position("mid_point")
            object ThirdQuartile : Position("third_quartile")
            object Complete : Position("complete")
            /**
             * As a data class, two Progress values with the same position are equal. Every
             * instance shares the value string "progress", so only position tells them apart.
             */
            data class Progress(val position: Double) : Position("progress")

            /**
             * The when covers every subclass of the sealed class, so this never returns null,
             * unlike the State mapping.
             */
            internal fun toTrackingEvent(): Tracking.EventType {
                return when (this) {
                    is Loaded -> Tracking.EventType.LOADED
                    is Start -> Tracking.EventType.START
                    is FirstQuartile -> Tracking.EventType.FIRST_QUARTILE
                    is Midpoint -> Tracking.EventType.MIDPOINT
                    is ThirdQuartile -> Tracking.EventType.THIRD_QUARTILE
                    is Complete -> Tracking.EventType.COMPLETE
                    is Progress -> Tracking.EventType.PROGRESS
                }
            }
            /**
             * Quartiles map to 0.25, 0.5 and 0.75, Start to 0.0 and Complete to 1.0. Loaded gets
             * -1.0, which is below every other fixed value. Progress returns its stored position
             * unchanged with no range check, so Progress(0.1) gives 0.1.
             */
            internal fun whenToFire(): Double {
                return when (this) {
                    is Loaded -> -1.0
                    is Start -> 0.0
                    is FirstQuartile -> 0.25
                    is Midpoint -> 0.5
                    is ThirdQuartile -> 0.75
                    is Complete -> 1.0
                    is Progress -> this.position
                }
            }
        }

        /** Other events. */
        sealed class Other(value: String) : Type(value) {
            object Prepare : Other("prepare")
            object AdAdded : Other("ad_added")
            object AdRemoved : Other("ad_removed")
            object VolumeChanged : Other("volume_changed")
            object Error : Other("error")
            object EmptyAd : Other("no_ad")
            object Log : Other("log")
        }
    }

    val ad: AdData?

    val type: Type
    val extraAdData: Map<String, Any>?


    enum class ExtraAdDataKeys(val rawValue: String) {
        // rawValue is the string form of each key, so EVENT_DELAY_KEY gives "event_delay".
        EVENT_DELAY_KEY("event_delay"),
        EVENT_VOLUME_KEY("event_volume"),
        EVENT_NO_AD_URL_KEY("event_no_ad_url");
    }
}
