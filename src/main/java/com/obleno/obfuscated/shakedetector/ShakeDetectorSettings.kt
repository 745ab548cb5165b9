/*
 * Holds the age limit and window length in seconds, plus the minimum sample count, that
 * SensorShakeDetector reads.
 */
package com.obleno.obfuscated.shakedetector

class ShakeDetectorSettings(
    leadingValue: Double,
    val maxSampleAge: Double,
    val timeWindow: Double,
    val sampleCount: Int,
    trailingValue: Double
)
