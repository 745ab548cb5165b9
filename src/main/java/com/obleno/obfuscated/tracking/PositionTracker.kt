/*
 * Walks a list of playback positions sorted by whenToFire, handing each one back once, either as
 * elapsed time passes it or when a skip jumps over it. currentIndex marks the last position handed
 * back. addProgressPositions turns an ad's progress tracking offsets into fractional positions and
 * merges them into the sorted list.
 */
package com.obleno.obfuscated.tracking

import com.ad.core.adBaseManager.AdEvent.Type
import com.ad.core.adFetcher.model.Tracking
import com.obleno.obfuscated.modules2.AdData2
import kotlin.comparisons.compareValues

// Tracker position iterator
internal class PositionTracker {

  class PositionComparator : Comparator<Type.Position> {
    override fun compare(a: Type.Position, b: Type.Position): Int = compareValues(a.whenToFire(), b.whenToFire())
  }

  var positions: List<Type.Position> = Type.Position.defaultPositions()
  /**
   * -1 means no position has been handed back yet.
   */
  var currentIndex: Int = -1

  fun nextPositions(timeElapsed: Double): List<Type.Position>? {
    val originalIndex = currentIndex
    // Nothing new to fire until the time passes the current position
    if (currentIndex >= 0) {
      // Time must exceed the current threshold; equal time returns null.
      if (timeElapsed <= positions[currentIndex].whenToFire()) {
        // Timer already fired or not yet triggered
        return null
      }
    }

    // Every position whose threshold is at or below timeElapsed is passed in one call; with
    // thresholds 0, 0.25 and 0.5, index -1 and time 0.3, the first two are returned and the index
    // becomes 1.
    while (
      currentIndex + 1 < positions.size &&
      positions[currentIndex + 1].whenToFire() <= timeElapsed
    ) {
      currentIndex += 1
    }
    return if (originalIndex == currentIndex) null
    else positions.subList(originalIndex + 1, currentIndex + 1)
  }

  fun skipTo(newPosition: Type.Position): List<Type.Position>? {
    // Only forward skips count; the result holds every skipped position up to and including the
    // target.
    val positionIndex = positions.indexOfFirst { it == newPosition }
    if (positionIndex != -1 && currentIndex < positionIndex) {
      val originalIndex = currentIndex
      currentIndex = positionIndex
      return positions.subList(originalIndex + 1, positionIndex + 1)
    }
    return null
  }

  fun reset() {
    positions = Type.Position.defaultPositions()
    currentIndex = -1
  }

  fun addProgressPositions(ad: AdData2, duration: Double) {
    val progressTrackings = ad.getTrackingEvents(
        Tracking.EventType.PROGRESS,
        Tracking.MetricType.LINEAR_AD_METRIC
    )
    if (progressTrackings.size == 0) return
    val progressPositions = progressTrackings.map { tracking ->
      when (val offsetType = tracking.offsetType()) {
        is Tracking.OffsetType.Time -> when {
          // A 15 s offset in a 30 s ad becomes Progress(0.5); without a positive duration the
          // offset is dropped.
          duration > 0.0 -> Type.Position.Progress(offsetType.value / duration)
          else -> null
        }
        is Tracking.OffsetType.Percent -> Type.Position.Progress(offsetType.value / 100.0)
        null -> null
      }
    }.filterNotNull()
    addPositions(progressPositions)
  }

  /**
   * Progress outside 0 to 1 is dropped, duplicates stay, and currentIndex is left unchanged.
   */
  fun addPositions(newPositions: List<Type.Position>) {
    positions = positions.toMutableList().let { updatedPositions ->
      updatedPositions.addAll(
          newPositions.filter { newPosition ->
            when (newPosition) {
              is Type.Position.Progress -> newPosition.position in 0.0..1.0
              else -> true
            }
          }
      )
      updatedPositions.toList()
    }.sortedWith(PositionComparator())
  }
}
