/*
 * Starts a map or navigation app for either a free-text query or a latitude/longitude pair from
 * NavigateParams. perform builds a query intent when a query exists, otherwise a coordinates
 * intent, and reports ERROR when neither is possible. launchIntent then reports STARTED if the
 * target resolves to one of the known map packages, or swaps in the fallback URI and reports
 * FALLBACK. The finally block reports the action finished on every path.
 */
package com.obleno.obfuscated.action

import android.content.Intent
import android.net.Uri
import com.obleno.interactivead.internal.action.Action
import com.obleno.interactivead.internal.model.ActionTypeData
import com.obleno.interactivead.internal.model.NavigateParams
import com.obleno.obfuscated.context.SdkContext
import com.obleno.obfuscated.interactive2.InteractiveAdEvent
import java.lang.ref.WeakReference

internal class NavigateAction(private val actionTypeData: ActionTypeData) : Action {

    private var listener: WeakReference<Action.Listener>? = null

    override fun perform() {
        val params = actionTypeData.params as? NavigateParams

        try {
            var intent: Intent? = null

            if (params != null) {
                // A query takes priority over coordinates even when both are given.
                if (params.query != null) {
                    intent = buildQueryIntent(params.query, params.navigationApp)
                } else if (params.latitude != null && params.longitude != null){
                    intent = buildCoordinatesIntent(params)
                } else {
                    reportError()
                }
            } else {
                reportError()
            }

            if (intent != null) {
                launchIntent(intent, params?.fallbackUri)
            }
        } finally {
            listener?.get()?.reportActionFinished(this)
        }
    }

    private fun reportError() {
        listener?.get()?.onActionTrackingEvent(
            this,
            InteractiveAdEvent.ERROR
        )
    }

    override fun getActionData(): ActionTypeData {
        return actionTypeData
    }

    private fun launchIntent(intent: Intent, fallbackContent: String?) {
        val context = SdkContext.appContext

        if (context != null) {
            // Resolution respects the package set on the intent, so a requested app that is not
            // installed gives null here.
            val resolvedIntent = intent.resolveActivity(context.packageManager)

            if (resolvedIntent != null && resolvedIntent.packageName in KNOWN_PACKAGES) {
                listener?.get()?.onActionTrackingEvent(
                    this,
                    InteractiveAdEvent.STARTED
                )

            } else {
                // Clearing the package lets any app handle the fallback URI. Without a fallback,
                // the original intent is still started.
                if (fallbackContent != null) {
                    intent.data = Uri.parse(fallbackContent)
                    intent.setPackage(null)

                    listener?.get()?.onActionTrackingEvent(
                        this,
                        InteractiveAdEvent.FALLBACK
                    )
                }
            }

            // This assignment replaces any earlier flags. The application context needs a new task
            // to start an activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            context.startActivity(intent)
        }
    }

    override fun setListener(listener: WeakReference<Action.Listener>?) {
        this.listener = listener
    }

    private fun buildCoordinatesIntent(params: NavigateParams) : Intent {
        val genericQuery = StringBuilder().apply {
            // Latitude 48.1, longitude 11.5 and label Main St give geo:0,0?q=48.1,11.5(Main%20St).
            // Only the label is URI-encoded.
            append("geo:0,0?q=")
            append(params.latitude)
            append(",")
            append(params.longitude)
            append("(")
            append(Uri.encode(params.label))
            append(")")
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(genericQuery.toString()))
        val appPackage = getPackageForApp(params.navigationApp)
        intent.setPackage(appPackage)
        return intent
    }

    private fun buildQueryIntent(query: String, app: String?) : Intent{
        // A query such as pizza becomes geo:0,0?q=pizza, while a query already containing geo: is
        // passed through unchanged.
        val isUri = query.contains("geo:")
        val genericQuery = if(isUri) query else "geo:0,0?q=$query"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(genericQuery))
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        val appPackage = getPackageForApp(app)
        intent.setPackage(appPackage)
        return intent
    }

    /**
     * Maps a short app name to a fixed package. Any other value, including null, gives null and
     * leaves the intent unrestricted.
     */
    private fun getPackageForApp(appName: String?): String? {
        return when (appName) {
            "gmaps" -> "com.google.android.apps.maps"
            "osm" -> "net.osmand"
            "waze" -> "com.waze"
            "here" -> "com.here.app.maps"
            "igo" -> "com.nng.igo.primong.igoworld"
            "sygic" -> "com.sygic.aura"
            else -> null
        }
    }

    companion object {
        /**
         * Holds the same packages that getPackageForApp returns. A resolved app outside this list
         * does not count as started and triggers the fallback when one exists.
         */
        private val KNOWN_PACKAGES = listOf("com.google.android.apps.maps", "net.osmand", "com.waze", "com.here.app.maps", "com.nng.igo.primong.igoworld", "com.sygic.aura")
    }
}
