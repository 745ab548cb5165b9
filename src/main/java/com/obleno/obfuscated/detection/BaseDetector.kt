/*
 * Drives one interactive-ad detector from ad playback state: onStateChanged turns each AdEvent
 * state into flag changes and Timer calls, then calls updateRegistration, which attaches the
 * detector only after the Timer has expired and the wearable node lookup has finished, and calls
 * the subclass hooks onAttach, onDetach, onStart and onStop. The Timer counts seconds of actual
 * play from uptime and ticks once a second on the main looper, marking itself expired when
 * accumulated play crosses its threshold. ServiceRegistry holds the registered detector of each
 * kind across instances, and registering a new one finishes and releases the previous holder.
 * After finish, onStateChanged ignores every state. release clears listeners, removes the
 * controller from InteractivityManager and sends an analytics event.
 */
package com.obleno.obfuscated.detection

import android.Manifest
import android.content.Context.VIBRATOR_SERVICE
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import com.ad.core.adBaseManager.AdEvent
import com.ad.core.analytics.AnalyticsCollector
import com.ad.core.analytics.AnalyticsEvent
import com.obleno.interactivead.internal.detection.Detector
import com.obleno.interactivead.internal.model.DetectorParams
import com.obleno.interactivead.internal.model.MethodTypeData
import com.obleno.obfuscated.context.SdkContext
import com.obleno.obfuscated.device2.PermissionManager
import com.obleno.obfuscated.interactive.InAppNotificationDetector
import com.obleno.obfuscated.interactivity.InteractiveDetectorController
import com.obleno.obfuscated.manager2.InteractivityManager
import com.obleno.obfuscated.messaging.WearableSender
import com.obleno.obfuscated.shake.ShakeDetectorAlgorithm
import com.obleno.obfuscated.speech.SpeechDetector
import com.obleno.obfuscated.taptap.TapTapDetector
import com.obleno.obfuscated.macros.secondsToMillis
import com.google.android.gms.wearable.Node
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

abstract class BaseDetector : Detector {

    /**
     * Held weakly; release casts the referent to InteractiveDetectorController, so any listener
     * set here must be one.
     */
    internal var listener: WeakReference<Detector.Listener>? = null

    open fun setListener(newListener: WeakReference<Detector.Listener>?) {
        listener = newListener
    }

    /**
     * paused changes only while registered; playing runs from DidStartPlaying until Initialized or
     * reset; active runs from DidStartPlaying to DidFinishPlaying and gates the buffering, pause
     * and resume cases; running is true between an onStart and its matching onStop; stopped is set
     * only by finish.
     */
    var paused = false
    var playing = false
    var registered = false
    var running = false
    var active = false
    var stopped = false
    /** Seconds of play before the detector starts; null falls back to [defaultDuration]. */
    open val duration: Double? = null
    abstract val defaultDuration: Double
    /**
     * Copied into the timer on DidStartPlaying; once play time exceeds it, the tick calls reset,
     * which clears playing and detaches the detector.
     */
    var timeLimit: Double? = null
    /**
     * Set when DidFinishPlaying schedules a finish, so a later Completed does not finish again at
     * once.
     */
    var finishScheduled = false

    abstract override val methodTypeData: MethodTypeData

    /**
     * Filled by the coroutine in init; ready turns true right after, and updateRegistration does
     * nothing until then.
     */
    internal var nodes: List<Node>? = null
    private var ready = false
    internal var wearableSender: WearableSender? = null

    fun onStateChanged(newState: AdEvent.Type.State) {
        when {
            // finish is final: once stopped, no state, not even Initialized, restarts the
            // detector.
            stopped -> Unit

            newState == AdEvent.Type.State.Initialized -> {
                playing = false
                paused = false
                active = false
                finishScheduled = false

                updateRegistration()
                // Timer.reset leaves expired as it was, so a detector whose timer already expired
                // stays eligible for registration on the next play.
                timer.reset()
            }

            newState == AdEvent.Type.State.PreparingForPlay || newState == AdEvent.Type.State.WillStartBuffering -> {
                if (active) {
                    // Buffering and preparing time is kept out of the play count by pausing the
                    // timer, only once play has started.
                    timer.pause()
                    updateRegistration()
                }
            }

            newState == AdEvent.Type.State.ReadyForPlay || newState == AdEvent.Type.State.DidFinishBuffering -> if (active) {
                timer.start()
                updateRegistration()
            }

            newState == AdEvent.Type.State.DidStartPlaying -> {
                playing = true
                active = true

                val currentTimeLimit = timeLimit

                // The threshold is set only while not yet expired, so a repeated DidStartPlaying
                // never restarts the countdown. A duration of 0.0 or less expires at once, letting
                // the detector register on this same call.
                if (!timer.expired) {
                    timer.threshold = duration ?: defaultDuration
                    timer.startedAt = null
                    timer.timeLimit = currentTimeLimit


                    if (timer.threshold <= 0) {
                        timer.expired = true
                    }
                }

                // scheduled keeps a single self-reposting tick chain; Timer.reset removes it and
                // clears the flag.
                if (!timer.scheduled) {
                    timer.handler.postDelayed(timer.tick, 1000L)
                    timer.scheduled = true
                }

                timer.start()

                updateRegistration()
            }

            newState == AdEvent.Type.State.DidResumePlaying -> if (active) {
                if (registered) {
                    paused = false
                }

                timer.start()
                updateRegistration()
            }

            newState == AdEvent.Type.State.DidPausePlaying -> if (active) {
                if (registered) {
                    paused = true
                }

                timer.pause()
                updateRegistration()
            }

            newState == AdEvent.Type.State.DidFinishPlaying -> {
                timer.pause()
                active = false
                updateRegistration()

                // Delay before finishing, in milliseconds: extendableTimeInMillis from
                // DetectorParams, else defaultDuration in seconds times 1000, e.g. 2.5 gives 2500.
                // Any negative value becomes Long.MAX_VALUE.
                val dispatchTime = when (val typeData = this@BaseDetector.methodTypeData.params) {
                    is DetectorParams -> typeData.extendableTimeInMillis
                    else -> (defaultDuration * 1000).toLong()
                }.run {
                    if (this < 0) {
                        Long.MAX_VALUE
                    } else {
                        this
                    }
                }

                finishScheduled = true
                // Long.MAX_VALUE means the detector is never finished by a timeout.
                if (dispatchTime != Long.MAX_VALUE) {
                    Handler().postDelayed({ finish() }, dispatchTime)
                }
            }

            // Completed finishes immediately only when no finish has been scheduled by
            // DidFinishPlaying or an earlier finish.
            newState == AdEvent.Type.State.Completed -> {
                if (!finishScheduled) {
                    active = false
                    finish()
                }
            }

            newState == AdEvent.Type.State.Unknown ||
            newState == AdEvent.Type.State.NotUsed ||
            newState == AdEvent.Type.State.AdUpdated ||
            newState == AdEvent.Type.State.DidSkip -> Unit
            else -> Unit
        }
    }

    /**
     * Returns without doing anything when no listener is set or its referent is gone.
     */
    fun release() {
        val listener = listener ?: return
        val aListener = listener.get() ?: return

        val controller = aListener as InteractiveDetectorController

        setListener(null)
        // An action still waiting for the app's return or for its result keeps its listener, so it
        // reports when it ends.
        controller.actions.values.forEach { action ->
            if (action !in controller.pendingActions) action.setListener(null)
        }

        controller.notificationPresenter.deleteChannel()

        controller.listenerRef?.get()?.let {
            controller.setListenerRef(null)

            // interactives is keyed by ad manager, then by ad data, down to a collection of
            // controllers; emptied inner and outer maps are removed so no empty entries remain.
            InteractivityManager.interactives[controller.adBaseManager]?.let { dict ->
                controller.cleanupDetector()
                dict[controller.adData]?.remove(controller)
                if (dict[controller.adData]?.size == 0) {
                    dict.remove(controller.adData)
                    if (dict.size == 0) {
                        InteractivityManager.interactives.remove(controller.adBaseManager)
                    }
                }
            }
        }

        val params = LinkedHashMap<String, Any>()
        params.putAll(AnalyticsEvent.buildParams(controller.adBaseManager, controller.adData, null))
        params["detector"] = controller.getDetectorId(controller.detector)

        val event = AnalyticsEvent(
            "interactive-manager-detector-finished",
            "IADS",
            AnalyticsCollector.Level.INFO,
            params,
            controller.adBaseManager.analyticsLifecycle?.customData?.params
        )

        SdkContext.analyticsDispatcher?.dispatch(event)
    }

    /**
     * Clearing playing makes updateRegistration unregister and call onDetach, provided the timer
     * has expired and nodes are ready.
     */
    fun reset() {
        paused = false
        playing = false

        updateRegistration()
    }

    /**
     * stopped makes onStateChanged ignore all later states, and timer.reset cancels the tick
     * chain.
     */
    fun finish() {
        finishScheduled = true
        stopped = true

        reset()
        timer.reset()
    }

    /**
     * Times are Double seconds from uptimeMillis / 1000; a non-null startedAt means the timer is
     * running, and elapsed holds only the closed intervals.
     */
    internal inner class Timer {
        var threshold: Double = 0.0
        var startedAt: Double? = null
        @JvmField
        var elapsed: Double = 0.0
        var timeLimit: Double? = null
        val handler = Handler(Looper.getMainLooper())
        var scheduled = false
        val tick = object : Runnable {
            override fun run() {
                // Pausing and restarting folds the running interval into elapsed so pause can
                // detect crossing the threshold, and refresh lets the detector register on the
                // tick that expires it. With a threshold of 5, the tick after five seconds of play
                // sets expired and registers.
                if (!expired && startedAt != null) {
                    pause()
                    start()
                    refresh(this@BaseDetector)
                }

                // Checked on every tick, running or not; it fires only once, since timeLimit is
                // cleared afterwards.
                timeLimit?.let {
                    if (getElapsed() > it) {
                        this@BaseDetector.reset()
                        timeLimit = null
                    }
                }

                handler.postDelayed(this, 1.0.secondsToMillis())
            }
        }
        var expired: Boolean = false

        fun reset() {
            elapsed = 0.0
            threshold = 0.0
            startedAt = null

            if (scheduled) {
                handler.removeCallbacks(tick)
                scheduled = false
            }
        }

        /**
         * Does nothing when not running. expired is set only when this interval crosses the
         * threshold: elapsed 4.2 plus 1.0 against threshold 5 gives 5.2 and expires; starting at
         * or above the threshold does not set it here.
         */
        fun pause() = startedAt?.let {
            val current = elapsed
            elapsed += SystemClock.uptimeMillis() / 1000.0 - it
            startedAt = null
            if (current < threshold && elapsed >= threshold) {
                expired = true
            }
        } ?: Unit

        /**
         * Includes the running interval without changing state, unlike the pause and start pair in
         * the tick.
         */
        fun getElapsed(): Double = elapsed + (startedAt?.let { SystemClock.uptimeMillis() / 1000.0 - it } ?: 0.0)
        fun start() {
            startedAt = SystemClock.uptimeMillis() / 1000.0
        }
    }

    internal val timer = Timer()

    init {
        // Without an app context the lookup never runs, ready stays false and the detector never
        // registers.
        SdkContext.appContext?.let { context ->
            wearableSender = WearableSender(context)
            // Nodes are fetched in a coroutine. refresh then retries registration now that ready
            // is true, on the main thread, where the detectors attach.
            GlobalScope.launch(Dispatchers.Main) {
                nodes = wearableSender?.getConnectedNodes()
                ready = true
                refresh(this@BaseDetector)
            }
        }
    }

    // Only one detector of each kind stays registered at a time.
    fun updateRegistration() {
        // Nothing happens until both the timer has expired and the node lookup is done.
        if (timer.expired && ready) {
            // On first registration this detector takes the slot for its kind; any other holder is
            // finished and released first.
            if (playing && !registered) {
                registered = true

                when {
                    this@BaseDetector is ShakeDetectorAlgorithm -> when {
                        ServiceRegistry.shakeDetector != this@BaseDetector -> {
                            ServiceRegistry.shakeDetector?.finish()
                            ServiceRegistry.shakeDetector?.release()
                            ServiceRegistry.shakeDetector = this@BaseDetector
                        }

                        else -> Unit
                    }

                    this@BaseDetector is InAppNotificationDetector -> when {
                        ServiceRegistry.inAppNotificationDetector != this@BaseDetector -> {
                            ServiceRegistry.inAppNotificationDetector?.finish()
                            ServiceRegistry.inAppNotificationDetector?.release()
                            ServiceRegistry.inAppNotificationDetector = this@BaseDetector
                        }
                        else -> Unit
                    }

                    this@BaseDetector is SpeechDetector -> when {
                        ServiceRegistry.speechDetector != this@BaseDetector -> {
                            ServiceRegistry.speechDetector?.finish()
                            ServiceRegistry.speechDetector?.release()
                            ServiceRegistry.speechDetector = this@BaseDetector
                        }
                    }
                    this@BaseDetector is TapTapDetector -> when {
                        ServiceRegistry.tapTapDetector != this@BaseDetector -> {
                            ServiceRegistry.tapTapDetector?.finish()
                            ServiceRegistry.tapTapDetector?.release()
                            ServiceRegistry.tapTapDetector = this@BaseDetector
                        }
                    }
                }

                onAttach()
            }

            // The hooks follow pause state inverted: onStart runs when playback pauses while
            // registered and active, onStop when it resumes.
            val runPushHandler = active && registered

            if (runPushHandler) when {
                paused && !running -> {
                    running = true
                    onStart()
                }
                paused -> Unit
                !running -> Unit
                else -> {
                    running = false
                    onStop()
                }
            }

            // The slot is cleared only if it still points here, so a detector that took it since
            // is left in place.
            if (playing) Unit
            else if (registered) {
                registered = false
                when {
                    this@BaseDetector is ShakeDetectorAlgorithm -> when {
                        ServiceRegistry.shakeDetector == this@BaseDetector -> ServiceRegistry.shakeDetector = null
                    }
                    this@BaseDetector is InAppNotificationDetector -> if (ServiceRegistry.inAppNotificationDetector == this@BaseDetector) {
                        ServiceRegistry.inAppNotificationDetector = null
                    }
                    this@BaseDetector is SpeechDetector -> if (ServiceRegistry.speechDetector == this@BaseDetector) {
                        ServiceRegistry.speechDetector = null
                    }
                    this@BaseDetector is TapTapDetector -> if (ServiceRegistry.tapTapDetector == this@BaseDetector) {
                        ServiceRegistry.tapTapDetector = null
                    }
                }

                onDetach()
            }
        }
    }

    abstract fun onAttach()
    abstract fun onDetach()
    abstract fun onStart()
    abstract fun onStop()

    companion object {
        @JvmStatic
        fun refresh(detector: BaseDetector) {
            detector.updateRegistration()
        }

        @JvmStatic
        fun vibrate() {
            SdkContext.appContext?.let {
                if (PermissionManager.checkPermissionCompat(it, Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
                    (it.getSystemService(VIBRATOR_SERVICE) as? Vibrator)?.let {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            val vibrationEffect: VibrationEffect = VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE)
                            val audioAttributes =
                                AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_ALARM)
                                    .build()

                            it.vibrate(vibrationEffect, audioAttributes)
                        } else {
                            it.vibrate(500)
                        }
                    }
                }
            }
        }
    }
}
