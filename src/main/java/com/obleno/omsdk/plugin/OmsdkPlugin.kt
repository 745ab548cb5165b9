/*
 * Forwards ad playback events from the ad manager to an OMSDK measurement model. The singleton
 * module is activated with its config. register() then builds the OmsdkModelImpl once, listens to
 * it and initializes it. The private event listener is added to ModuleAdBridge in
 * onInitializationFinish() and passes playback, quartile, volume, skip and error events on to the
 * model. The listener keeps the ad player from the first ad's initialization so the start handler
 * can read its volume. deactivate() undoes register() and drops the model, after which register()
 * can build a new one.
 */
package com.obleno.omsdk.plugin

import com.ad.core.adBaseManager.AdEvent
import com.ad.core.adBaseManager.AdPlayer
import com.ad.core.adFetcher.model.Ad
import com.obleno.obfuscated.context.SdkContext
import com.obleno.obfuscated.logging.Logger
import com.obleno.obfuscated.modules2.AdEventListener
import com.obleno.obfuscated.modules2.AdManager2
import com.obleno.obfuscated.modules2.AdModule
import com.obleno.obfuscated.modules2.ModuleAdBridge
import com.obleno.obfuscated.modules2.ModuleConfig
import com.obleno.obfuscated.modules2.ModuleEvent
import com.obleno.obfuscated.omsdk.OmsdkModelImpl
import com.obleno.omsdk.plugin.config.ConfigOmsdkPlugin
import com.obleno.omsdk.plugin.internal.OmsdkModelInterface
import kotlin.reflect.KClass

object OmsdkPlugin : AdModule, OmsdkModelInterface.Listener {

    /**
     * Runs once, on first access to the object, so this log line marks when the plugin is first
     * touched, not when it is activated.
     */
    init {
        Logger.debug("OmsdkPlugin", "OMSDK Plugin init entered")
    }

    const val PLUGIN_NAME = "omsdk"

    /**
     * Read each time an ad starts playing, so a change applies from the next DidStartPlaying event
     * onward; false by default.
     */
    var addValidationVerificationScript: Boolean = false

    /**
     * Returns the same text as PLUGIN_NAME but as a separate literal, so changing one does not
     * change the other.
     */
    override val name: String
        get() = "omsdk"

    /**
     * Adds the event listener to the bridge; from then on module events reach onModuleEvent below.
     */
    override fun onInitializationFinish() {
        ModuleAdBridge.addModule(eventListener)
    }

    override val configClass: KClass<ConfigOmsdkPlugin>
        get() = ConfigOmsdkPlugin::class

    /**
     * Passes a ConfigOmsdkPlugin through unchanged; any other object yields a new default
     * ConfigOmsdkPlugin instead of failing.
     */
    override fun validateConfig(config: Any): ConfigOmsdkPlugin {
        if (config is ConfigOmsdkPlugin) {
            return config
        }

        return ConfigOmsdkPlugin()
    }

    /**
     * Guards register() and deactivate() so each runs its body once per cycle; register() sets it
     * and deactivate() clears it.
     */
    private var initialized = false
    /**
     * Non-null only between register() and deactivate(); every handler goes through model?., so
     * events outside that window only get logged.
     */
    var model: OmsdkModelImpl? = null
        private set

    private val eventListener: AdEventListener = object : AdEventListener {
        // Set on FirstAdWillInitialize and cleared on AllAdsCompleted; while it is null, the start
        // handler falls back to volume 1f.
        private var adPlayer: AdPlayer? = null

        override fun attach(adManager: AdManager2) {
            Logger.debug("OmsdkPlugin", "AdBaseManager created - Setting up OMSDK Factories")

            // Does nothing if register() has not built a model yet.
            model?.setupOmsdkFactories()
        }

        override fun onModuleEvent(event: ModuleEvent) {
            // apply makes Logger the receiver, so the bare debug calls below are Logger.debug.
            Logger.apply {
                when (event.type) {
                    AdEvent.Type.Other.Prepare -> {
                        debug("OmsdkPlugin", "Event.Other.Prepare")
                    }
                    AdEvent.Type.Other.AdAdded -> {
                        debug("OmsdkPlugin", "Event.Other.AdAdded")
                    }
                    AdEvent.Type.Other.AdRemoved -> {
                        debug("OmsdkPlugin", "Event.Other.AdRemoved")
                    }
                    AdEvent.Type.Other.VolumeChanged -> {
                        val volume = event.extraAdData?.getValue(AdEvent.ExtraAdDataKeys.EVENT_VOLUME_KEY.rawValue)
                        debug("OmsdkPlugin", "Event.Other.VolumeChanged : $volume")
                        model?.let { m ->
                            val portion = (volume as? Float) ?: 1.0f
                            m.onPlayerVolumeChange(portion)
                        }
                    }
                    AdEvent.Type.Other.Error -> {
                        debug("OmsdkPlugin", "Event.Other.Error - ${event.error?.message}")
                        model?.let { m ->
                            val errorMessage = event.error?.message ?: "(null message)"
                            m.onError(errorMessage)
                        }
                    }
                    AdEvent.Type.State.NotUsed -> {
                        debug("OmsdkPlugin", "Event.State.NotUsed")
                    }
                    AdEvent.Type.State.Initialized -> {
                        debug("OmsdkPlugin", "Event.State.Initialized - Ad Initialized")
                    }
                    AdEvent.Type.State.ReadyForPlay -> {
                        debug("OmsdkPlugin", "Event.State.ReadyForPlay - Ad ${event.ad?.id} - did finish loading")
                    }
                    AdEvent.Type.State.FirstAdWillInitialize -> {
                        debug("OmsdkPlugin", "Event.State.FirstAdWillInitialize --> Saving adPlayer instance")
                        // Kept for the whole ad break so each later DidStartPlaying event can read
                        // the current player volume.
                        adPlayer = event.adManager.adPlayer
                        debug("OmsdkPlugin", "AdBaseManager created")
                    }
                    AdEvent.Type.State.DidStartPlaying -> {
                        debug("OmsdkPlugin", "Event.State.DidStartPlaying - Ad ${event.ad?.id} - did start playing")
                        // Tracking starts only when the event carries an ad and the model exists;
                        // otherwise the event is only logged.
                        event.ad?.let { ad ->
                            model?.let { model ->
                                val verifications = ad.verifications
                                val creativeType = ad.adType
                                val id = ad.id
                                val skipOffset = ad.skipOffset
                                // A null duration falls back to 86400.0.
                                val adDuration = ad.duration ?: 86400.0
                                val volume = adPlayer?.volume ?: 1f
                                val addVerificationScript = addValidationVerificationScript
                                val videoViewId: Int? = event.adManager.videoViewId

                                // The model creates and starts the session; any exception from that is
                                // reported through the model instead of propagating into the event
                                // dispatcher. Only AUDIO and VIDEO ads create a session.
                                model.setupAndStartOmsdkTracking(verifications, creativeType, id, skipOffset, adDuration,
                                    volume, addVerificationScript, videoViewId)
                            }
                        }
                    }
                    AdEvent.Type.State.DidResumePlaying -> {
                        debug("OmsdkPlugin", "Event.State.DidResumePlaying: Ad ${event.ad?.id} - did resume playing")
                        model?.onResume()
                    }
                    AdEvent.Type.State.DidPausePlaying -> {
                        debug("OmsdkPlugin", "Event.State.DidPausePlaying - Ad ${event.ad?.id} - did pause playing")
                        model?.onPause()
                    }
                    AdEvent.Type.State.DidFinishPlaying -> {
                        debug("OmsdkPlugin", "Event.State.DidFinishPlaying - Ad ${event.ad?.id} - did finish playing")
                        model?.finishOmsdkTracking()
                    }
                    AdEvent.Type.State.AllAdsCompleted -> {
                        debug("OmsdkPlugin", "Event.State.AllAdsCompleted - Ad - all ads did finish playing (trigger Omsdk ad session end)")
                        // With the player dropped, an ad started after this without a new
                        // FirstAdWillInitialize uses volume 1f.
                        adPlayer = null
                    }
                    AdEvent.Type.State.DidSkip -> {
                        debug("OmsdkPlugin", "Event.State.DidSkip - Ad DidSkip")
                        model?.onSkip()
                    }
                    AdEvent.Type.State.AdUpdated -> {
                        debug("OmsdkPlugin", "Event.State.AdUpdated: - AdUpdated")
                    }
                    AdEvent.Type.State.Unknown -> {
                        debug("OmsdkPlugin", "Event.State.Unknown")
                    }
                    AdEvent.Type.Position.FirstQuartile -> {
                        debug("OmsdkPlugin", "Event.Position.FirstQuartile: Ad ${event.ad?.id} - first quartile")
                        model?.onFirstQuartile()
                    }
                    AdEvent.Type.Position.Midpoint -> {
                        debug("OmsdkPlugin", "Event.Position.Midpoint: Ad ${event.ad?.id} - midpoint")
                        model?.onMidpoint()
                    }
                    AdEvent.Type.Position.ThirdQuartile -> {
                        debug("OmsdkPlugin", "Event.Position.ThirdQuartile: Ad ${event.ad?.id} - third quartile")
                        model?.onThirdQuartile()
                    }
                    AdEvent.Type.Position.Complete -> {
                        debug("OmsdkPlugin", "Event.Position.Complete: Ad ${event.ad?.id} - complete")
                        model?.onComplete()
                    }
                    else -> {}
                }
            }
        }
    }

    override fun activate(config: ModuleConfig?, completion: (() -> Unit)?) {
        // The cast throws ClassCastException for null or any other config type, so register() and
        // completion are skipped in that case.
        val newConfig = config as ConfigOmsdkPlugin
        // Repeated activation does not rebuild the model, because register() does nothing once
        // initialized is true.
        this.register()
        // completion is called only after register() returns, so by then the model has been built
        // and initialize() has been called.
        completion?.invoke()
    }

    fun register() {
        if (!initialized) {
            initialized = true
            // Built with SdkContext.appContext; each register() after a deactivate() creates a new
            // instance.
            model = OmsdkModelImpl(context = SdkContext.appContext)

            // Add this plugin as a model listener unless it is already registered
            model?.addListener(this)

            // Initializing notifies every registered listener, including this plugin. That
            // notification leads to onInitializationFinish() and attaches the event listener.
            model?.initialize()
        }
    }

    @SuppressWarnings("unused")
    override fun deactivate() {
        // Calling deactivate() without a prior register() does nothing.
        if (!initialized) {
            return
        }
        initialized = false

        // The bridge listener is removed first, so no further module events reach the model while
        // it is torn down.
        ModuleAdBridge.removeModule(eventListener)

        model?.removeListener(this)

        // cleanup() runs after removeListener(this); setting model to null then turns the
        // remaining handlers into no-ops until register() runs again.
        model?.cleanup()
        model = null
    }
}
