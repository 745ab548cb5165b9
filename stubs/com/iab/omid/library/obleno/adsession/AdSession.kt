// Stand-in for the Open Measurement SDK library (third-party, not served
// anywhere): only the members the OM code calls. A session records,
// in order, the events it is sent (see [AdSession.events]) so that a test can read them.
package com.iab.omid.library.obleno.adsession

import android.view.View
import com.iab.omid.library.obleno.Omid
import com.iab.omid.library.obleno.adsession.media.MediaEvents
import java.lang.ref.WeakReference
import java.net.URL

class Partner private constructor(val name: String, val version: String) {
    companion object {
        fun createPartner(name: String, version: String): Partner {
            require(name.isNotEmpty()) { "Name is null or empty" }
            require(version.isNotEmpty()) { "Version is null or empty" }
            return Partner(name, version)
        }
    }
}

class VerificationScriptResource private constructor(
    val vendorKey: String?,
    val resourceUrl: URL,
    val verificationParameters: String?
) {
    companion object {
        fun createVerificationScriptResourceWithParameters(
            vendorKey: String?,
            resourceUrl: URL,
            verificationParameters: String?
        ): VerificationScriptResource {
            require(!vendorKey.isNullOrEmpty()) { "VendorKey is null or empty" }
            require(!verificationParameters.isNullOrEmpty()) { "VerificationParameters is null or empty" }
            return VerificationScriptResource(vendorKey, resourceUrl, verificationParameters)
        }

        fun createVerificationScriptResourceWithoutParameters(resourceUrl: URL) =
            VerificationScriptResource(null, resourceUrl, null)
    }
}

class AdSessionConfiguration private constructor(
    val creativeType: CreativeType,
    val impressionType: ImpressionType,
    val impressionOwner: Owner,
    val mediaEventsOwner: Owner,
    val isolateVerificationScripts: Boolean
) {
    companion object {
        fun createAdSessionConfiguration(
            creativeType: CreativeType,
            impressionType: ImpressionType,
            impressionOwner: Owner,
            mediaEventsOwner: Owner,
            isolateVerificationScripts: Boolean
        ): AdSessionConfiguration {
            require(impressionOwner != Owner.NONE) { "Impression owner is none" }
            require(
                impressionOwner != Owner.NATIVE ||
                    (creativeType != CreativeType.DEFINED_BY_JAVASCRIPT && impressionType != ImpressionType.DEFINED_BY_JAVASCRIPT)
            ) { "ImpressionType/CreativeType can only be defined as DEFINED_BY_JAVASCRIPT if Impression Owner is JavaScript" }
            return AdSessionConfiguration(creativeType, impressionType, impressionOwner, mediaEventsOwner, isolateVerificationScripts)
        }
    }
}

/** A native session's context: the OM JS service text and the vendors' verification scripts. */
class AdSessionContext private constructor(
    val partner: Partner,
    val omidJsScriptContent: String,
    val verificationScriptResources: List<VerificationScriptResource>,
    val contentUrl: String?,
    val customReferenceData: String?
) {
    companion object {
        fun createNativeAdSessionContext(
            partner: Partner,
            omidJsScriptContent: String,
            verificationScriptResources: List<VerificationScriptResource>,
            contentUrl: String?,
            customReferenceData: String?
        ): AdSessionContext {
            require((customReferenceData?.length ?: 0) <= 256) { "CustomReferenceData is greater than 256 characters" }
            return AdSessionContext(partner, omidJsScriptContent, verificationScriptResources.toList(), contentUrl, customReferenceData)
        }
    }
}

class AdSession private constructor(val configuration: AdSessionConfiguration, val context: AdSessionContext) {

    /** One event as the OM JS service would have received it. */
    data class Event(val type: String, val data: Map<String, Any?> = emptyMap())

    data class FriendlyObstruction(val view: View, val purpose: FriendlyObstructionPurpose, val detailedReason: String?)

    private val published = mutableListOf<Event>()
    private val obstructions = mutableListOf<FriendlyObstruction>()
    private var adViewRef = WeakReference<View>(null)
    private var started = false
    internal var adEvents: AdEvents? = null
    internal var mediaEvents: MediaEvents? = null
    internal var impressionSent = false

    /** Everything this session was sent, in order: sessionStart, loaded, impression, media events, error, sessionFinish. */
    val events: List<Event> get() = published.toList()
    val adView: View? get() = adViewRef.get()
    val friendlyObstructions: List<FriendlyObstruction> get() = obstructions.toList()
    var isFinished = false
        private set

    fun isStarted() = started

    /** Starts the session once; the start records the verification scripts, ad view and obstructions. */
    fun start() {
        if (started) return
        started = true
        publish(
            "sessionStart", mapOf(
                "verificationScriptResources" to context.verificationScriptResources,
                "adView" to adView,
                "friendlyObstructions" to friendlyObstructions
            )
        )
    }

    /** Finishes the session once: the ad view and obstructions are let go. */
    fun finish() {
        if (isFinished) return
        adViewRef.clear()
        obstructions.clear()
        isFinished = true
        publish("sessionFinish")
    }

    /** Measures [view]; no other session keeps measuring it. Ignored once finished. */
    fun registerAdView(view: View) {
        if (isFinished || adView === view) return
        adViewRef = WeakReference(view)
        sessions.filter { it !== this && it.adView === view }.forEach { it.adViewRef.clear() }
    }

    fun addFriendlyObstruction(view: View, purpose: FriendlyObstructionPurpose, detailedReason: String?) {
        if (isFinished || obstructions.any { it.view === view }) return
        obstructions.add(FriendlyObstruction(view, purpose, detailedReason))
    }

    fun removeFriendlyObstruction(view: View) {
        if (!isFinished) obstructions.removeAll { it.view === view }
    }

    fun removeAllFriendlyObstructions() {
        if (!isFinished) obstructions.clear()
    }

    fun error(errorType: ErrorType, message: String) {
        assertNotFinished()
        publish("error", mapOf("errorType" to errorType, "message" to message))
    }

    internal fun assertNotFinished() = check(!isFinished) { "AdSession is finished" }

    internal fun assertStarted() {
        check(started) { "AdSession is not started" }
        assertNotFinished()
    }

    internal fun publish(type: String, data: Map<String, Any?> = emptyMap()) {
        published.add(Event(type, data))
    }

    companion object {
        /**
         * Each created session is added here and never removed, so the list grows for the whole
         * process; the library's AdSession has no such list, and the test uses it to find the
         * sessions the SDK opened.
         */
        private val created = mutableListOf<AdSession>()

        /** Every session created in this process, oldest first. */
        val sessions: List<AdSession> get() = synchronized(created) { created.toList() }

        fun createAdSession(configuration: AdSessionConfiguration, context: AdSessionContext): AdSession {
            check(Omid.isActive()) { "Method called before OM SDK activation" }
            return AdSession(configuration, context).also { synchronized(created) { created.add(it) } }
        }
    }
}

enum class CreativeType { HTML_DISPLAY, NATIVE_DISPLAY, VIDEO, AUDIO, DEFINED_BY_JAVASCRIPT }

enum class ImpressionType { DEFINED_BY_JAVASCRIPT, BEGIN_TO_RENDER }

enum class Owner { NATIVE, NONE }

/** The error type of [AdSession.error]. */
enum class ErrorType { GENERIC, VIDEO }

/** The purpose of a friendly obstruction. */
enum class FriendlyObstructionPurpose { VIDEO_CONTROLS, CLOSE_AD, NOT_VISIBLE, OTHER }
