/*
 * Keeps process-wide SDK state in a singleton: the application context, the last started activity,
 * two process state trackers, an analytics dispatcher and a session id. initialize calls reset
 * first, so a repeat call tears down the earlier trackers, registries and lifecycle registration
 * before building new ones. Readers of appContext and currentActivity see null until initialize
 * runs and again after reset.
 */
package com.obleno.obfuscated.context

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.ad.core.IntegratorContext
import com.ad.core.companion.AdCompanionOptions
import com.ad.core.multiprocess.internal.ProcessIpcModel
import com.obleno.obfuscated.advideo.AdVideoRegistry
import com.obleno.obfuscated.analytics3.AnalyticsDispatcher
import com.obleno.obfuscated.companion.CompanionManager
import com.obleno.obfuscated.ipc.ProcessIpcClient
import com.obleno.obfuscated.modules2.ModuleAdBridge
import com.obleno.obfuscated.lifecycle.ProcessStateTracker
import com.obleno.obfuscated.vast2.ClickTrackingSender
import java.lang.ref.WeakReference

internal object SdkContext {
    var appContext: Context? = null
        private set

    // Remembers the most recently started activity.
    private val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {
            // Held weakly, so readers must expect a reference whose activity has already been
            // cleared.
            currentActivity = WeakReference(activity)
        }
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    var currentActivity: WeakReference<Activity>? = null
        private set

    var integratorContext: IntegratorContext? = null

    private var primaryTracker: ProcessStateTracker? = null

    var secondaryTracker: ProcessStateTracker? = null
        private set

    var analyticsDispatcher: AnalyticsDispatcher? = null
        private set

    var sessionId: String? = null

    fun reset() {
        AdVideoRegistry.clear()
        CompanionManager.reset()
        ClickTrackingSender.SessionManager.reset()
        ModuleAdBridge.clear()

        analyticsDispatcher = null
        sessionId = null
        primaryTracker?.cleanup()
        primaryTracker = null
        secondaryTracker?.cleanup()
        secondaryTracker = null
        (appContext as? Application)?.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
        appContext = null
    }

    fun initialize(context: Context) {
        reset()
        val applicationContext = context.applicationContext
        appContext = applicationContext
        (applicationContext as? Application)?.registerActivityLifecycleCallbacks(lifecycleCallbacks)
        val primary = ProcessIpcModel()
        primaryTracker = primary
        primary.initialize()
        val secondary = ProcessIpcClient(context)
        secondaryTracker = secondary
        secondary.initialize()
        analyticsDispatcher = AnalyticsDispatcher()
        ModuleAdBridge.addModule(CompanionManager)
        ModuleAdBridge.addModule(AdVideoRegistry)
    }

    fun registerCompanion(adCompanionOptions: AdCompanionOptions) {
        CompanionManager.state.options = adCompanionOptions
    }

    fun isAppInForeground(): Boolean {
        // Returns true if either tracker reports active, and false before initialize or after
        // reset, when both are null.
        return primaryTracker?.isActive() == true || secondaryTracker?.isActive() == true
    }

    fun getAppName(): String {
        // Returns an empty name until initialize has set appContext.
        val app = appContext ?: return ""
        val info = app.applicationInfo
        // A labelRes of 0 means the label has no string resource, so the literal label is used;
        // interpolation turns a null nonLocalizedLabel into "null".
        return if (info.labelRes == 0) "${info.nonLocalizedLabel}"
        else app.getString(info.labelRes)
    }
}
