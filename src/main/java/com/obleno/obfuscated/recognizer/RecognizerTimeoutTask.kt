package com.obleno.obfuscated.recognizer

/** Runs a while after listening stopped: frees the recognizer and tells the listener it has stopped. */
class RecognizerTimeoutTask(private val wrapper: SpeechRecognizerWrapper) : Runnable {
    override fun run() {
        wrapper.destroy()
        wrapper.listener?.get()?.onStopped(wrapper)
    }
}
