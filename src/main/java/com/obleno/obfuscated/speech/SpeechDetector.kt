/*
 * Runs keyword spotting for an interactive ad on the device through a SpeechRecognizerWrapper and,
 * when a wearableSender exists, on a paired wearable reached through the Wearable MessageClient.
 * Strings recognized on either side go to matchKeywords, which compares them with the trigger
 * keywords gathered in init and records a per-side result in speechOutcome or keywordOutcome.
 * checkOutcomes combines the two results, and notifyDetected, notifyNotDetected and notifyError
 * report to the listener, using outcomeReported to stop later results once detection or
 * non-detection is reported. onAttach registers the message listener and starts both recognizers,
 * onDetach stops them, and onStopped unregisters the listener and releases the detector.
 */
package com.obleno.obfuscated.speech

import android.os.Parcel
import android.speech.SpeechRecognizer
import com.ad.core.analytics.AnalyticsCollector
import com.ad.core.analytics.AnalyticsEvent
import com.obleno.interactivead.internal.model.DetectorParams
import com.obleno.interactivead.internal.model.MethodTypeData
import com.obleno.interactivead.internal.model.SpeechParams
import com.obleno.obfuscated.context.SdkContext
import com.obleno.obfuscated.detection.BaseDetector
import com.obleno.obfuscated.interactive2.InteractiveAdEvent
import com.obleno.obfuscated.interactivity.InteractiveDetectorController
import com.obleno.obfuscated.logging.Logger
import com.obleno.obfuscated.macros.millisToSeconds
import com.obleno.obfuscated.macros.secondsToMillis
import com.obleno.obfuscated.manager2.InteractivityManager
import com.obleno.obfuscated.recognizer.RecognizerTimeoutTask
import com.obleno.obfuscated.recognizer.SpeechRecognizerWrapper
import com.obleno.obfuscated.shakeapi.ShakeDetector
import com.obleno.obfuscated.watch.SpeechConfig
import com.obleno.obfuscated.watch.SpeechResult
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Wearable
import java.lang.ref.WeakReference
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SpeechDetector(override val methodTypeData: MethodTypeData) : BaseDetector(), ShakeDetector.ShakeListener {

    /**
     * Sent as detectorId in every wearable message, and incoming wearable results whose
     * detectorName differs from it are ignored, so both sides must agree on this value.
     */
    var name = "SpeechDetector"

    override val defaultDuration = 0.0
    /**
     * Prefers SpeechParams.silenceStartPosition, then
     * DetectorParams.initialInactivityTimeInMillis, each converted from milliseconds to seconds;
     * any other params type, or null params, gives null.
     */
    override val duration: Double? = methodTypeData.params?.let {
        val silenceStartPosition = (it as? SpeechParams)?.silenceStartPosition
        if (silenceStartPosition != null) {
            silenceStartPosition.millisToSeconds()
        } else {
            if (methodTypeData.params is DetectorParams) {
                methodTypeData.params.initialInactivityTimeInMillis.millisToSeconds()
            } else null
        }
    }

    /**
     * Receives results from the wearable; the payload is the marshalled bytes of a SpeechResult,
     * and the message path selects whether it holds recognized strings or an error code.
     */
    private var messageListener : MessageClient.OnMessageReceivedListener = object : MessageClient.OnMessageReceivedListener {
        override fun onMessageReceived(messageEvent: MessageEvent) {
            val data = messageEvent.data
            val parcel = Parcel.obtain()
            parcel.unmarshall(data, 0, data.size)
            // unmarshall leaves the read position at the end of the data, so it must be rewound
            // before createFromParcel can read the SpeechResult.
            parcel.setDataPosition(0)
            val result = SpeechResult.CREATOR.createFromParcel(parcel)
            parcel.recycle()
            if (result.detectorName == name) {
                when (messageEvent.path) {
                    "/did-detect" -> {
                        // Wearable strings are matched with spoken = false, so they set
                        // keywordOutcome, and detection events carry the extra analytics pair that
                        // marks the wearable as the source.
                        matchKeywords(result.speechStrings, false, Pair("aw_0_awz.wsdk", "1"))
                    }
                    "/on-error" -> {
                        // 6 and 7 are SpeechRecognizer's speech timeout and no match errors
                        if (listOf(SpeechRecognizer.ERROR_SPEECH_TIMEOUT, SpeechRecognizer.ERROR_NO_MATCH).contains(result.errorCode)) {
                            // A timeout or no-match on the wearable is not final by itself;
                            // checkOutcomes decides once the device side has a result too.
                            keywordOutcome =  Outcome.NO_SPEECH
                            checkOutcomes()
                        } else {
                            keywordOutcome =  Outcome.ERROR
                            notifyError(result.errorCode, Pair("aw_0_awz.wsdk", "1"))
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps a keyword id to its trigger strings; mutableMapOf keeps insertion order, so id 0 from
     * triggerKeyword is checked before the multipleKeywords ids.
     */
    private val keywordsById : MutableMap<Int, List<String>> = mutableMapOf()

    // speechOutcome is set by the recognizer on the device, keywordOutcome by the wearable
    var speechOutcome = Outcome.NOT_FINISHED
    var keywordOutcome = Outcome.NOT_FINISHED
    /**
     * Latch set by notifyDetected and notifyNotDetected, and by checkOutcomes after its timeout
     * errors; nothing in this class clears it.
     */
    var outcomeReported = false

    private val recognizer : SpeechRecognizerWrapper

    private val language : String
    private val variableListening : Boolean
    /**
     * Only set when variableListening is on; otherwise the silence value becomes the listening
     * limit and the wearable is sent -1.
     */
    private val silenceDuration : Long?

    private var listeningLimit : Long = 0

    /**
     * When nodes is non-empty, waits until both sides have a negative or no-speech result; a
     * NOT_FINISHED, POSITIVE_OUTCOME or ERROR on either side matches no branch and does nothing.
     * Without nodes, only speechOutcome is used.
     */
    fun checkOutcomes() {
        if ((nodes?.size ?: 0) > 0) {
            if (speechOutcome == Outcome.NEGATIVE_OUTCOME && keywordOutcome == Outcome.NEGATIVE_OUTCOME) {
                notifyNotDetected(null)
            } else if (speechOutcome == Outcome.NEGATIVE_OUTCOME && keywordOutcome == Outcome.NO_SPEECH) {
                notifyNotDetected(null)
            } else if (speechOutcome == Outcome.NO_SPEECH && keywordOutcome == Outcome.NEGATIVE_OUTCOME) {
                // Only the case where the wearable heard speech but no keyword adds the wearable
                // analytics pair.
                notifyNotDetected(Pair("aw_0_awz.wsdk", "1"))
            } else if (speechOutcome == Outcome.NO_SPEECH && keywordOutcome == Outcome.NO_SPEECH) {
                if (outcomeReported == false) {
                    // notifyError does not set outcomeReported itself, so both timeout errors go
                    // through before the latch is set here.
                    notifyError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT, null)
                    notifyError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT, Pair("aw_0_awz.wsdk", "1"))
                    outcomeReported = true
                }
            }
        } else {
            if (speechOutcome == Outcome.NEGATIVE_OUTCOME) {
                notifyNotDetected(null)
            } else if (speechOutcome == Outcome.NO_SPEECH) {
                if (outcomeReported == false) {
                    notifyError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT, null)
                    outcomeReported = true
                }
            }
        }

    }


    /**
     * Checks each heard string against every trigger as a case-insensitive substring and stops at
     * the first hit, so at most one detection is reported per call. Example: heard "yes please",
     * id 2 has ["yes"], giving notifyDetected(2, "yes"). A null or empty list, or no hit, marks
     * that side negative.
     */
    fun matchKeywords(list: List<String>?, spoken: Boolean, analyticsInfo: Pair<String, String>?) {
        list?.forEach { keyword ->
            keywordsById.entries.forEach { entry ->
                entry.value.forEach { trigger ->
                    if (keyword.contains(trigger, ignoreCase = true)) {
                        if (spoken) speechOutcome = Outcome.POSITIVE_OUTCOME
                        else keywordOutcome = Outcome.POSITIVE_OUTCOME

                        notifyDetected(entry.key, trigger, analyticsInfo)
                        return
                    }
                }
            }
        }

        if (spoken) speechOutcome = Outcome.NEGATIVE_OUTCOME
        else keywordOutcome = Outcome.NEGATIVE_OUTCOME
        checkOutcomes()
    }


    fun notifyDetected(keywordId: Int, triggerKeyword: String, analyticsInfo: Pair<String, String>?) {
        // Drops the detection if any outcome was already reported, for example when the other side
        // matched first.
        if (outcomeReported == true) return

        outcomeReported = true

        // Vibrates unless SpeechParams explicitly sets vibrate to false; non-speech params always
        // vibrate.
        if ((methodTypeData.params as? SpeechParams)?.vibrate ?: true) vibrate()

        listener?.get()?.onDetection(this, keywordId)

        val payload = mutableMapOf<String, String>()
        payload.put("aw_0_awz.triggerKeyword", triggerKeyword)
        analyticsInfo?.let {
            payload.put(it.first, it.second)
        }
        listener?.get()?.onDetectorTrackingEvent(this, InteractiveAdEvent.DETECTED, payload)

        reset()
    }


    /**
     * Timeout and no-match codes become a NO_SPEECH event and all others ERROR; -1 is the code
     * onShake uses when the error is not an Int.
     */
    fun notifyError(errorNumber: Int, analyticsInfo: Pair<String, String>?) {
        if (outcomeReported == true) return

        var event = InteractiveAdEvent.ERROR
        if (listOf(SpeechRecognizer.ERROR_SPEECH_TIMEOUT, SpeechRecognizer.ERROR_NO_MATCH).contains(errorNumber)) event = InteractiveAdEvent.NO_SPEECH

        var params: MutableMap<String, String>? = null
        if (analyticsInfo != null) {
            params = mutableMapOf(analyticsInfo)
        }

        val message = if (errorNumber == -1) "Unknown error"
        else "SpeechRecognizer error number $errorNumber"

        (listener?.get() as InteractiveDetectorController?)?.let { controller ->
            controller.reportDetectorError(Error(message))
            controller.skipAdIfListening()
        }
        listener?.get()?.onDetectorTrackingEvent(this, event, params)
        reset()
    }

    /**
     * Besides the NOT_DETECTED tracking event, sends an INFO analytics event through the SDK
     * dispatcher with the controller's ad parameters and detector id, when the listener is a
     * controller.
     */
    fun notifyNotDetected(analyticsInfo: Pair<String, String>?) {
        if (outcomeReported == true) return
        outcomeReported = true

        (listener?.get() as InteractiveDetectorController?)?.let { controller ->
            controller.skipAdIfListening()

            val analyticsParams = LinkedHashMap<String, Any>()
            analyticsParams.putAll(AnalyticsEvent.buildParams(controller.adBaseManager, controller.adData, null))
            analyticsParams["detector"] = controller.getDetectorId(controller.detector)
            val event = AnalyticsEvent(
                "interactive-manager-detector-not-detected",
                "IADS",
                AnalyticsCollector.Level.INFO,
                analyticsParams,
                controller.adBaseManager.analyticsLifecycle?.customData?.params
            )
            SdkContext.analyticsDispatcher?.dispatch(event)
            Logger.debug("Interactive", "${controller.detector} - didNotDetect")
        }

        var params: MutableMap<String, String>? = null
        if (analyticsInfo != null)  {
            params = mutableMapOf(analyticsInfo)
        }

        listener?.get()?.onDetectorTrackingEvent(this, InteractiveAdEvent.NOT_DETECTED, params)

        reset()
    }

    init {
        val params = methodTypeData.params as? SpeechParams

        // Turns locale forms such as "en_US" into "en-US", defaulting to "en-US".
        language = params?.language?.replace("_", "-") ?: "en-US"
        val extendableTime = if (params != null) {
            // A negative extendable time means the full one-hour maximum of 3600000 ms.
            if (params.extendableTimeInMillis < 0) 3600000L else params.extendableTimeInMillis
        } else {
            defaultDuration.secondsToMillis()
        }
        variableListening = params?.variableListening ?: false

        // In variable listening, maxMicOpen caps the microphone time and silenceDuration is passed
        // on separately to end listening after a silence.
        if (variableListening) {
            // timeLimit and listeningLimit both come from maxMicOpen seconds. The silence duration
            // is then passed separately to the recognizer.
            timeLimit = InteractivityManager.config.maxMicOpen

            // The microphone stays open for at most 'maxMicOpen' seconds
            listeningLimit = InteractivityManager.config.maxMicOpen.secondsToMillis()

            silenceDuration = params?.silenceDuration
        } else {
            // The silence duration is used as the recognizer's listening limit
            silenceDuration = null
            listeningLimit = params?.silenceDuration ?: 3600000L
        }

        // The extension is added in both modes and the sum is clamped to 0..3600000 ms. Example:
        // fixed mode with silenceDuration 2000 and extendable 5000 gives 7000; a negative
        // extendable adds 3600000 and clamps to 3600000.
        listeningLimit += extendableTime
        val minLimit = min(0L, 3600000L)
        val maxLimit = max(0L, 3600000L)
        if (listeningLimit < minLimit) listeningLimit = minLimit
        listeningLimit = if (listeningLimit <= maxLimit) listeningLimit else maxLimit

        recognizer = SpeechRecognizerWrapper(
            SdkContext.appContext,
            language,
            listeningLimit,
            silenceDuration,
            variableListening,
            InteractivityManager.config.ignoreSilenceDuration,
        )
        // Held weakly, so the wrapper's callbacks into this detector (onShake, onShakeSamples and
        // the state callbacks) do not keep it alive.
        recognizer.listener = WeakReference(this)


        params?.let { speechParams ->
            speechParams.triggerKeyword?.let {
                keywordsById.put(0, it)
            }
        }
        // A multipleKeywords entry with id 0 replaces the single triggerKeyword, and repeated ids
        // keep their last list.
        params?.let { speechParams ->
            speechParams.multipleKeywords?.let { list ->
                list.forEach { keyword ->
                    keywordsById.put(keyword.id, keyword.triggerKeyword)
                }
            }
        }


    }

    override fun onAttach() {
        // Wearable results only arrive while this listener is registered; onStopped removes it.
        SdkContext.appContext?.run {
            Wearable.getMessageClient(this).addListener(messageListener)
        }

        // Without a wearableSender, the wearable is not told to start, and only the device
        // recognizer runs.
        GlobalScope.launch {
            wearableSender?.let {
                val detectorConfig = SpeechConfig(
                    detectorId=name,
                    sourceLang=language,
                    listeningLimit=listeningLimit,
                    silenceDuration=silenceDuration ?: -1L,
                    variableListening=if (variableListening) 1L else 0L,
                    ignoresUntilSilence=if(InteractivityManager.config.ignoreSilenceDuration) 1L else 0L,
                )
                it.sendMessage("/start-detector", null, detectorConfig)
            }
        }

        // The platform SpeechRecognizer must be created and used on the main thread, so recognizer
        // work runs on Dispatchers.Main.
        CoroutineScope(Dispatchers.Main).launch {
            recognizer.apply {
                // Destroys any earlier recognizer before the wrapper's platform recognizer is
                // recreated, when recognition is available, and listening starts.
                destroy()
                context?.let {ctx ->
                    if (SpeechRecognizer.isRecognitionAvailable(ctx)) {
                        recognizer = SpeechRecognizer.createSpeechRecognizer(ctx)
                        .apply {
                            setRecognitionListener(recognitionListener)
                        }
                    }
                }
                startListening()
                listener?.get()?.onPaused(this)
            }
        }


    }

    override fun onDetach() {
        GlobalScope.launch {
            wearableSender?.let {
                val detectorConfig = SpeechConfig(detectorId=name)
                it.sendMessage("/stop-detector", null, detectorConfig)
            }
        }

        CoroutineScope(Dispatchers.Main).launch {
            recognizer.apply {
                stopListening()
                // Schedules RecognizerTimeoutTask on the wrapper 5000 ms after stopListening is
                // requested.
                handler.postDelayed(RecognizerTimeoutTask(this), 5000L)
                listener?.get()?.onStopping(this)
            }
        }
    }


    /**
     * onStart and onStop mirror each other: one sends "/pause-detector" and stops device
     * listening, the other sends "/resume-detector" and starts it again.
     */
    override fun onStart() {
        GlobalScope.launch {
            wearableSender?.let {
                val detectorConfig = SpeechConfig(detectorId=name)
                it.sendMessage("/pause-detector", null, detectorConfig)
            }
        }
        CoroutineScope(Dispatchers.Main).launch {
            recognizer.apply {
                stopListening()
                listener?.get()?.onResumed(this)
            }
        }
    }
    override fun onStop() {
        GlobalScope.launch {
            wearableSender?.let {
                val detectorConfig = SpeechConfig(detectorId=name)
                it.sendMessage("/resume-detector", null, detectorConfig)
            }
        }

        CoroutineScope(Dispatchers.Main).launch {
                recognizer.apply {
                startListening()
                listener?.get()?.onStarted(this)
            }
         }
    }

    override fun onStarted(detectorAlgorithm: ShakeDetector) {
        listener?.get()?.reportDetectorResumed(this)
    }
    override fun onStopping(detectorAlgorithm: ShakeDetector) {
        listener?.get()?.reportDetectorStopped(this)
    }

    /**
     * Undoes the registration from onAttach before releasing the base detector.
     */
    override fun onStopped(detectorAlgorithm: ShakeDetector) {
        SdkContext.appContext?.apply {
            Wearable.getMessageClient(this).removeListener(messageListener)
        }
        super.release()
    }

    override fun onPaused(detectorAlgorithm: ShakeDetector) {
        listener?.get()?.reportDetectorStarted(this)
    }

    override fun onResumed(detectorAlgorithm: ShakeDetector) {
        listener?.get()?.reportDetectorPaused(this)
    }
    /**
     * Handles device recognizer errors: a non-Int error becomes -1; timeout and no-match set
     * NO_SPEECH and wait in checkOutcomes, and any other code is reported at once through
     * notifyError.
     */
    override fun onShake(detectorAlgorithm: ShakeDetector, e: Any?) {
        val errorNumber = (e as? Int) ?: -1
        speechOutcome = if (listOf(SpeechRecognizer.ERROR_SPEECH_TIMEOUT, SpeechRecognizer.ERROR_NO_MATCH).contains(errorNumber)) {
            Outcome.NO_SPEECH
        } else {
            Outcome.ERROR
        }

        if (speechOutcome == Outcome.ERROR) {
            notifyError(errorNumber, null)
        } else {
            checkOutcomes()
        }
    }
    /**
     * Device results are matched with spoken = true, so they set speechOutcome and carry no
     * wearable analytics pair.
     */
    override fun onShakeSamples(detectorAlgorithm: ShakeDetector, speechArray: List<String>) {
        matchKeywords(speechArray, true, null)
    }

    /**
     * Per-side result used by checkOutcomes; ERROR appears in no checkOutcomes branch, since an
     * error is reported through notifyError instead.
     */
    enum class Outcome {
        NOT_FINISHED,
        POSITIVE_OUTCOME,
        NEGATIVE_OUTCOME,
        NO_SPEECH,
        ERROR
    }

    companion object
}
