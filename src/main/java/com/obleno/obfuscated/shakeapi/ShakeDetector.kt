/*
 * Declares the callbacks a shake detector reports to: start, pause, resume, stopping and stopped
 * steps, batches of sample strings, and a detected shake with an optional payload.
 */
package com.obleno.obfuscated.shakeapi

interface ShakeDetector {
    interface ShakeListener {
        fun onStopping(detector: ShakeDetector)

        fun onShakeSamples(detector: ShakeDetector, values: List<String>)

        fun onShake(detector: ShakeDetector, payload: Any?)

        fun onStarted(detector: ShakeDetector)

        fun onPaused(detector: ShakeDetector)
        fun onResumed(detector: ShakeDetector)
        fun onStopped(detector: ShakeDetector)
    }

}
