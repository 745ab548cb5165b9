/*
 * Opens a pass file in whichever app handles its MIME type, and falls back to downloading an image
 * when no app can. perform checks the context, params, URL and MIME type. It then either starts a
 * viewer (unless the listener overrides the coupon) and reports PRESENTED, or reports FALLBACK and
 * hands the fallback URL to a DownloadImageAction with the same listener. Missing input reports
 * ERROR. The finally block reports the action finished on every path, including uncaught
 * exceptions.
 */
package com.obleno.obfuscated.action

import android.content.Intent
import android.net.Uri
import com.obleno.interactivead.internal.action.Action
import com.obleno.interactivead.internal.model.ActionTypeData
import com.obleno.interactivead.internal.model.DownloadImageParams
import com.obleno.interactivead.internal.model.DownloadPassParams
import com.obleno.obfuscated.context.SdkContext
import com.obleno.obfuscated.interactive2.InteractiveAdEvent
import java.lang.ref.WeakReference

internal class DownloadPassAction(private val actionTypeData: ActionTypeData) : Action {

    private var listener: WeakReference<Action.Listener>? = null

    override fun getActionData(): ActionTypeData {
        return actionTypeData
    }

    override fun perform() {
        try {
            val params = actionTypeData.params as? DownloadPassParams
            val appContext = SdkContext.appContext

            if (appContext == null) {
                reportError()
                return
            }

            if (params == null) {
                reportError()
                return
            }

            val viewPassIntent = Intent().apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                action = Intent.ACTION_VIEW
                addCategory(Intent.CATEGORY_BROWSABLE)
            }

            val fileUrl = params.passFileUrl
            val fileMimeType = params.passMimeType

            if (fileUrl == null || fileMimeType == null) {
                reportError()
                return
            }

            viewPassIntent.setDataAndType(Uri.parse(fileUrl), fileMimeType)

            // resolveActivity returns null when no installed app accepts this URI and type, and
            // that null selects the fallback.
            if (viewPassIntent.resolveActivity(appContext.packageManager) != null) {
                // With no listener, or a collected one, the override defaults to false and the
                // viewer is launched.
                val overrideCoupon = listener?.get()?.let{
                    it.shouldOverrideCoupon(Uri.parse(fileUrl))} ?: false
                if (!overrideCoupon) {
                    appContext.startActivity(viewPassIntent)
                }
                listener?.get()?.onActionTrackingEvent(
                    this@DownloadPassAction,
                    InteractiveAdEvent.PRESENTED
                ) ?: reportError()
            } else {
                val fallbackUrl = params.fallbackImageUrl

                if (fallbackUrl != null) {
                    listener?.get()?.onActionTrackingEvent(
                        this@DownloadPassAction,
                        InteractiveAdEvent.FALLBACK
                    )

                    startFallbackDownload(params)
                } else {
                    reportError()
                }
            }
        } finally {
            listener?.get()?.reportActionFinished(this)
        }
    }

    override fun setListener(listener: WeakReference<Action.Listener>?) {
        this.listener = listener
    }

    /* ------------------------------------- Private --------------------------------------*/

    private fun reportError() {
        listener?.get()?.onActionTrackingEvent(
            this@DownloadPassAction,
            InteractiveAdEvent.ERROR
        )
    }

    private fun startFallbackDownload(params: DownloadPassParams) {
        // The non-null assertion holds because perform calls this only after checking that
        // fallbackImageUrl is non-null. Title and description are not passed.
        val fallbackDownloadImageParams = DownloadImageParams(imageUrl = params.fallbackImageUrl!!)

        // Reuses this action's notifications and tracking events, so the image download is tracked
        // under the same configuration.
        val fallbackActionData = ActionTypeData(
            Action.ActionId.DOWNLOAD_IMAGE_FILE,
            fallbackDownloadImageParams,
            actionTypeData.notifications,
            actionTypeData.trackingEvents
        )

        val downloadImageAction = DownloadImageAction(fallbackActionData)

        // Passes on the same weak listener, so the download's later DOWNLOADED or FAILED events
        // reach the same listener.
        listener?.let { downloadImageAction.setListener(it) }
        downloadImageAction.perform()
    }
}
