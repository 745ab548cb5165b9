/*
 * Downloads an image into the public Downloads folder through the system DownloadManager and opens
 * it in an image viewer once the download completes. perform registers a completion receiver,
 * enqueues the request and keeps the returned id. The receiver ignores broadcasts for other ids,
 * reports DOWNLOADED or FAILED, starts the viewer, unregisters itself and reports the action
 * finished. Every setup failure goes through reportError, which sends ERROR and then finish to the
 * listener. The listener is held weakly, so events are dropped once it has been collected.
 */
package com.obleno.obfuscated.action

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import androidx.core.content.ContextCompat
import com.obleno.interactivead.internal.action.Action
import com.obleno.interactivead.internal.model.ActionTypeData
import com.obleno.interactivead.internal.model.DownloadImageParams
import com.obleno.obfuscated.context.SdkContext
import com.obleno.obfuscated.interactive2.InteractiveAdEvent
import java.lang.ref.WeakReference

internal class DownloadImageAction(private val actionTypeData: ActionTypeData) : Action {

    /**
     * Assigned only when params are present, and before downloadId is set. The receiver acts only
     * on a matching id, so it never reads this field uninitialized.
     */
    private lateinit var downloadManager: DownloadManager
    /**
     * Null until enqueue returns. A missing broadcast extra defaults to -1, which never equals
     * null, so broadcasts before enqueue are ignored.
     */
    private var downloadId: Long? = null
    private var listener: WeakReference<Action.Listener>? = null

    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val downloadId = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) ?: -1L
            if (this@DownloadImageAction.downloadId != downloadId) {
                return
            }
            try {
                // Returns null when the download did not finish with a usable file, and that case
                // is reported as FAILED.
                val uri = downloadManager.getUriForDownloadedFile(downloadId)
                if (uri == null) {
                    listener?.get()?.onActionTrackingEvent(
                        this@DownloadImageAction,
                        InteractiveAdEvent.FAILED
                    )

                } else {
                    listener?.get()?.onActionTrackingEvent(
                        this@DownloadImageAction,
                        InteractiveAdEvent.DOWNLOADED
                    )

                    val openIntent = Intent().apply {
                        // The receiver runs with the application context, so the viewer needs a
                        // new task and a read grant on the content URI.
                        flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
                        action = Intent.ACTION_VIEW
                        setDataAndType(uri, "image/*")
                    }

                    context?.startActivity(openIntent)
                }
            } finally {
                // Runs on both outcomes, so the receiver stops listening after its one matching
                // download and the action is reported finished either way.
                context?.unregisterReceiver(this)
                listener?.get()?.let {
                    it.reportActionFinished(this@DownloadImageAction)
                }
            }
        }
    }

    override fun getActionData(): ActionTypeData {
        return actionTypeData
    }

    override fun perform() {
        try {
            val params = actionTypeData.params as? DownloadImageParams
            val appContext = SdkContext.appContext

            if (appContext == null) {
                reportError()
                return
            }

            // Registered before enqueue so a fast completion broadcast cannot be missed. Exported:
            // the broadcast comes from the download provider's process (API 34 requires the flag).
            ContextCompat.registerReceiver(appContext, downloadReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED)

            if (params != null) {
                val uri = Uri.parse(params.imageUrl)
                val filename = (uri.lastPathSegment ?: "") + "_imageFile"

                downloadManager = appContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                val request = DownloadManager.Request(uri).apply {
                    allowScanningByMediaScanner()
                    setVisibleInDownloadsUi(true)
                    setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
                    setTitle(params.imageTitle)
                    setDescription(params.imageDescription)
                }

                // The receiver compares against this id. From here on, reportError leaves the
                // receiver registered so that the completion broadcast can remove it.
                downloadId = downloadManager.enqueue(request)

                // Without an available listener the action is reported as failed
                listener?.get()?.onActionTrackingEvent(
                    this,
                    InteractiveAdEvent.STARTED
                ) ?: reportError()
            } else {
                reportError()
            }
        } catch(exception: Exception) {
            reportError()
        }
    }

    /**
     * Sends ERROR and then finish. runCatching absorbs the exception unregisterReceiver throws
     * when the receiver is not registered.
     */
    private fun reportError() {
        // Without a download of its own, no completion will remove the receiver.
        if (downloadId == null) runCatching { SdkContext.appContext?.unregisterReceiver(downloadReceiver) }
        listener?.get()?.onActionTrackingEvent(
            this,
            InteractiveAdEvent.ERROR
        )
        listener?.get()?.reportActionFinished(this)
    }

    override fun setListener(listener: WeakReference<Action.Listener>?) {
        this.listener = listener
    }
}
