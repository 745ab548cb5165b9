package com.obleno.obfuscated.recognizer

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.obleno.obfuscated.shakeapi.ShakeDetector
import java.lang.ref.WeakReference

/**
 * Drives Android's SpeechRecognizer (created by the speech detector, on the main thread) in
 * [language]. Listening stops after [listeningLimit] ms at most; with variable listening it also
 * ends after [silenceDuration] ms of silence unless the config ignores the silence duration.
 * Recognized phrases reach the listener through onShakeSamples, recognizer errors (the
 * SpeechRecognizer.ERROR_* codes) through onShake; a missing recognizer is ERROR_CLIENT.
 */
class SpeechRecognizerWrapper(
    val context: Context?,
    private val language: String,
    private val listeningLimit: Long,
    silenceDuration: Long?,
    variableListening: Boolean,
    ignoreSilenceDuration: Boolean
) : ShakeDetector {

    var listener: WeakReference<ShakeDetector.ShakeListener>? = null
    var recognizer: SpeechRecognizer? = null
    val handler = Handler(Looper.getMainLooper())
    private val silenceMillis = silenceDuration?.takeIf { variableListening && !ignoreSilenceDuration }
    private val limitTask = Runnable { recognizer?.stopListening() }

    val recognitionListener = object : RecognitionListener {
        override fun onResults(results: Bundle?) {
            handler.removeCallbacks(limitTask)
            val phrases = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) ?: emptyList<String>()
            listener?.get()?.onShakeSamples(this@SpeechRecognizerWrapper, phrases)
        }

        override fun onError(error: Int) {
            handler.removeCallbacks(limitTask)
            listener?.get()?.onShake(this@SpeechRecognizerWrapper, error)
        }

        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onPartialResults(partialResults: Bundle?) {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
    }

    fun startListening() {
        val recognizer = recognizer ?: return listener?.get()?.onShake(this, SpeechRecognizer.ERROR_CLIENT) ?: Unit
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
        silenceMillis?.let { intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, it) }
        recognizer.startListening(intent)
        handler.removeCallbacks(limitTask)
        handler.postDelayed(limitTask, listeningLimit)
    }

    /** The recognizer then delivers what it heard (or ERROR_NO_MATCH). */
    fun stopListening() {
        handler.removeCallbacks(limitTask)
        recognizer?.stopListening()
    }

    fun destroy() {
        handler.removeCallbacks(limitTask)
        recognizer?.destroy()
        recognizer = null
    }
}
