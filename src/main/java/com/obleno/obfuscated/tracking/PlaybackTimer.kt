/*
 * Measures how long an ad has really played by comparing uptime seconds since startAt, minus
 * paused time, with how far the player's media position has moved. startAt anchors both clocks,
 * pause and resume accumulate paused time, and flush folds media progress into mediaElapsed and
 * clears the anchors. computeElapsed checks the two measures against a drift allowance, restarting
 * measurement when they differ too much and otherwise passing media progress to the listener.
 * start and stop run computeElapsed every second on the main looper.
 */
package com.obleno.obfuscated.tracking

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.ad.core.adBaseManager.AdPlayer
import java.lang.ref.WeakReference
import kotlin.math.abs

class PlaybackTimer(val player: AdPlayer?) {
  /**
   * Held weakly, so the timer does not keep the listener alive.
   */
  private var listener: WeakReference<Listener>? = null
  private var mediaStartTime: Double? = null
  private var systemStartTime: Double? = null
  private var pausedAt: Double? = null
  private var mediaElapsed: Double = 0.0
  private var pausedDuration: Double = 0.0
  /**
   * Each pause widens the drift allowance by accuracy seconds.
   */
  private var pauseCount = 0
  private val handler = Handler(Looper.getMainLooper())
  private var running = false

  private val ticker = object : Runnable {
    override fun run() {
      computeElapsed()
      handler.postDelayed(this, 1000)
    }
  }

  companion object {
    private const val accuracy = 0.05
    private const val tolerance = 0.7
  }

  interface Listener {
    fun onElapsed(elapsed: Double)
  }

  /**
   * Uptime in seconds; it is not a wall-clock date.
   */
  fun now() = SystemClock.uptimeMillis() / 1e3

  fun reset() {
    mediaStartTime = null
    systemStartTime = null
    pausedAt = null
    mediaElapsed = 0.0
    pausedDuration = 0.0
    pauseCount = 0
  }

  fun pause() {
    // Only counts when measuring has started and the timer is not already paused, so repeated
    // pauses are ignored.
    if ((mediaStartTime != null || systemStartTime != null) && pausedAt == null) {
      pausedAt = now()
      pauseCount += 1
    }
  }

  fun start() {
    if (running) return
    handler.postDelayed(ticker, 1000)
    running = true
  }

  /**
   * Adds the span since the pause to pausedDuration and clears pausedAt; does nothing unless
   * anchored and paused.
   */
  fun resume() {
    if ((mediaStartTime != null || systemStartTime != null) &&
      pausedAt?.let {
        pausedDuration += now() - it
        pausedAt = null
        true
      } == null
    ) {
    }
  }

  fun stop() {
    if (!running) return
    handler.removeCallbacks(ticker)
    running = false
  }

  fun flush() {
    mediaStartTime
      ?.takeIf { systemStartTime != null }
      ?.let {
        // With media anchored at 10 and the player at 16, mediaElapsed grows by 6; with no player
        // it grows by 0.
        mediaElapsed += (player?.currentTime ?: it) - it
        mediaStartTime = null
        systemStartTime = null
        pauseCount = 0
      }
  }

  fun setListener(listener: Listener) {
    this.listener = WeakReference(listener)
  }

  /**
   * Ignored while already anchored; both anchors are backdated by mediaTime, so player at 12 with
   * mediaTime 2 gives mediaStartTime 10.
   */
  fun startAt(mediaTime: Double = 0.0) {
    if (mediaStartTime == null && systemStartTime == null) {
      if (player != null) {
        mediaStartTime = player.currentTime - mediaTime
        systemStartTime = now() - mediaTime
      } else {
        mediaStartTime = 0.0
        systemStartTime = now()
      }
    }
  }

  /**
   * With mediaStart 10, player at 15, systemElapsed 5.2 and one pause, drift 0.2 is within 0.75,
   * so the listener gets 5 and 5.2 is returned; drift above 0.75, or no anchor or player, returns
   * 0 instead.
   */
  fun computeElapsed(): Double {
    val mediaStart = mediaStartTime
    val mediaCurrent = player?.currentTime
    val systemStart = systemStartTime
    val pauseStart = pausedAt
    val currentTime = now()
    var paused = pausedDuration
    var elapsed = mediaElapsed
    if (systemStart != null) {
      elapsed += currentTime - systemStart
      if (pauseStart != null) {
        paused += currentTime - pauseStart
      }
    }
    val systemElapsed = elapsed - paused

    // Restart measuring when media time and wall-clock time drift apart
    return if (mediaStart == null || mediaCurrent == null ||
      abs(mediaCurrent - mediaStart - systemElapsed) > pauseCount * accuracy + tolerance
    ) {
      reset()
      // Re-anchors at the current media position only while playing, so measuring restarts from
      // zero.
      if (player?.status() == AdPlayer.Status.PLAYING) {
        startAt(0.0)
      }
      0.0
    } else {
      listener?.get()?.onElapsed(mediaCurrent - mediaStart)
      systemElapsed
    }
  }
}
