/*
 * Posts app notifications on one channel, optionally with a large icon downloaded from a URL.
 * showNotificationWithImage either posts at once or downloads the image on the IO dispatcher and
 * posts on the main thread. If the download fails, a coroutine exception handler posts the same
 * text without an image. Every post goes through showNotification, which increments the shared
 * notificationId so each notification gets a new id. createChannel and deleteChannel track the one
 * channel this instance created in channel; on API 26+ that channel has to exist before posting.
 */
package com.obleno.obfuscated.device2

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.obleno.obfuscated.context.SdkContext
import java.net.URL
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Responsible for showing notifications.
 * If the image retrieval does not succeed, a text-based notification will be shown.
 *
 * @param channelId is a unique identifier that signifies the notification channel.
 * @param notificationStartId is the id the notification ids are counted up from; it is incremented before each notification
 */

internal class NotificationHelper(
    private val channelId: String,
    notificationStartId: Int
) {

    /**
     * Pre-incremented in showNotification, so with a start id of 100 the first notification gets
     * 101, the next 102, and so on.
     */
    private var notificationId: Int = notificationStartId

    /**
     * Set only by createChannel and cleared only by deleteChannel; while it is non-null,
     * createChannel does nothing, so a later isSilent value is ignored until the channel is
     * deleted.
     */
    private var channel: NotificationChannel? = null

    fun showNotificationWithImage(
        title: String,
        text: String,
        imageURL: String?,
        autoCancel: Boolean?,
        contentIntent: PendingIntent?
    ) {

        // Without an application context in SdkContext, nothing is shown and no error is raised.
        SdkContext.appContext?.let { appContext ->

            if (imageURL != null && imageURL.trim().isNotEmpty()) {
                // The scope carries only the exception handler and no dispatcher, so the outer
                // launch runs on Dispatchers.Default; a failure in the inner launch propagates up
                // to it and reaches ExceptionHandler.
                CoroutineScope(
                    ExceptionHandler(
                        appContext,
                        title,
                        text,
                        autoCancel,
                        contentIntent
                    )
                ).launch {
                    launch(Dispatchers.Main) {
                        val imageBitmap = withContext(Dispatchers.IO) {
                            // decodeStream returns null for data it can't decode, and the
                            // notification is then posted without a large icon; network and URL
                            // errors throw instead and take the ExceptionHandler path.
                            URL(imageURL).openConnection().getInputStream().use { BitmapFactory.decodeStream(it) }
                        }
                        showNotification(
                            appContext,
                            title,
                            text,
                            imageBitmap,
                            autoCancel,
                            contentIntent
                        )
                    }
                }
            } else {
                // A null, empty or whitespace-only URL skips the download entirely.
                showNotification(appContext, title, text, null, autoCancel, contentIntent)
            }

        }
    }

    fun createChannel(isSilent: Boolean) {
        SdkContext.appContext?.let { appContext ->

            val appName = SdkContext.getAppName()

            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && channel == null) {
                val importance = NotificationManager.IMPORTANCE_DEFAULT
                val mChannel =
                    NotificationChannel(
                        channelId,
                        appName,
                        importance
                    )
                mChannel.description = ""

                // Passing a null sound and null attributes makes the channel silent; otherwise it
                // keeps the default sound.
                if (isSilent) {
                    mChannel.setSound(
                        null,
                        null
                    )
                }


                val notificationManager =
                    ContextCompat.getSystemService(appContext, NotificationManager::class.java)
                notificationManager?.createNotificationChannel(mChannel)

                channel = mChannel
            }
        }
    }

    fun deleteChannel() {
        SdkContext.appContext?.let { appContext ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && channel != null) {
                // Deletes by channelId only when this instance created the channel, so a helper
                // that never called createChannel leaves an existing channel in place.
                ContextCompat.getSystemService(appContext, NotificationManager::class.java)
                    ?.deleteNotificationChannel(channelId)

                channel = null
            }
        }
    }

    /** Shows a text-only notification when the image in the [showNotificationWithImage] function
     * can't be retrieved. */
    private inner class ExceptionHandler(
        private val appContext: Context,
        private val title: String,
        private val text: String,
        private val autoCancel: Boolean?,
        private val intent: PendingIntent?
    ) :
        AbstractCoroutineContextElement(CoroutineExceptionHandler.Key),
        CoroutineExceptionHandler {
        /**
         * Runs for any uncaught failure in the image coroutines, on whichever thread failed, so it
         * relaunches on Main before posting the text-only notification.
         */
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            CoroutineScope(Dispatchers.Main).launch {
                showNotification(
                    appContext,
                    title,
                    text,
                    null,
                    autoCancel,
                    intent
                )
            }
        }
    }

    fun showNotification(
        appContext: Context,
        title: String,
        text: String,
        bitmap: Bitmap?,
        autoCancel: Boolean?,
        contentIntent: PendingIntent?
    ) {

        //If no title is entered, notification will display app name as default title.
        val notificationTitle = if (title.isEmpty()) SdkContext.getAppName() else title

        //Notification settings
        val builder =
            NotificationCompat.Builder(
                appContext,
                channelId
            )
                .setContentTitle(notificationTitle)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .also {
                    // A failure while setting the icon is only logged; building and posting still
                    // go ahead.
                    try {
                        it.setSmallIcon(appContext.applicationInfo.icon)
                    } catch (e: Exception) {
                        Log.e(
                            "Notification",
                            "Notification retrieval did not succeed. Notification will not show"
                        )
                    }
                }
                .apply {
                    // A null autoCancel leaves the builder's default in place rather than forcing
                    // false.
                    autoCancel?.let { shouldCancel ->
                        this.setAutoCancel(shouldCancel)
                    }
                }
                .apply {
                    bitmap?.let { imageBitmap ->
                        this.setLargeIcon(imageBitmap)
                    }
                }
                .apply {
                    contentIntent?.let {
                        this.setContentIntent(it)
                    }
                }

        // Every call, including the text-only fallback, takes a fresh id here, so no notification
        // from this helper replaces an earlier one.
        val notification = ++notificationId to builder.build()

        // Show the notification
        with(NotificationManagerCompat.from(appContext)) {
            // notificationId is a unique int for each notification that you must define
            notify(notification.first, notification.second)
        }
    }
}
