/*
 * Buffers analytics events in memory, filters them by the configured levels and exclusions, and
 * hands them in batches to a background upload worker. Events enter through onLog. The first event
 * of an empty batch arms a delayed flush on the main-thread handler, while reaching the batch size
 * or calling onSend flushes at once. A flush parks the serialised batch in shared preferences
 * under a random key and enqueues a worker given that key plus connector and session details.
 */
package com.obleno.obfuscated.analytics

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.ad.core.analytics.AnalyticsCollector
import com.ad.core.analytics.AnalyticsConnector
import com.ad.core.analytics.AnalyticsEvent
import com.obleno.core.analytics.internal.UploadAnalyticsWorker
import com.obleno.core.zc.model.ZCAnalytics
import com.obleno.obfuscated.context.SdkContext
import com.obleno.obfuscated.macros.secondsToMillis
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.util.UUID

class BatchingAnalyticsConnector(private val zcAnalytics: ZCAnalytics) : AnalyticsConnector {
    /**
     * Batch size and send interval come from the same connector entry that flushEvents reads, else
     * the companion defaults of 10 events and 30.0 seconds.
     */
    private var batchSize: Int =
            zcAnalytics.connectors["pinpoint"]?.batchSize ?: DEFAULT_BATCH_SIZE
    private var minimumSendInterval: Double =
            zcAnalytics.connectors["pinpoint"]?.minimumSendInterval ?: DEFAULT_SEND_INTERVAL

    private val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

    private val moshi: Moshi = Moshi.Builder().build()

    private val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * flushEvents removes this callback first, so a batch already flushed by size or onSend does
     * not flush a second time when the timer fires.
     */
    private val flushRunnable: Runnable = object : Runnable {
        override fun run() {
            flushEvents()
        }
    }

    private val pendingEvents: MutableList<AnalyticsEvent> = mutableListOf()

    private var session: SessionTracker = SessionTracker()
    private var preferences: SharedPreferences? = null

    private var workManager: WorkManager? = null

    /**
     * Runs after the property initializers, so onLog can already use handler and pendingEvents. If
     * WorkManager was never initialised, getInstance throws IllegalStateException; it is then
     * initialised with a default configuration and retried. If that fails, workManager stays null
     * and flushes enqueue nothing.
     */
    init {
        val context = SdkContext.appContext
        if (context != null) {
            preferences = context.getSharedPreferences("upload_worker", Context.MODE_PRIVATE)
            workManager = try {
                WorkManager.getInstance(context)
            } catch (e: IllegalStateException) {
                WorkManager.initialize(context, Configuration.Builder().build())
                try {
                    WorkManager.getInstance(context)
                } catch (e: Exception) {
                    null
                }
            }
        }

        onLog(session.createStartEvent())
        // A previous session exists only when SessionTracker found a stored id. Its stop event
        // follows the new start event, uses the current session's start as stopTimestamp, and
        // turns missing timestamps into empty strings.
        session.previousSession?.let {
            val params = mutableMapOf<String, String>()
            params["startTimestamp"] = it.startTimestamp ?: ""
            params["stopTimestamp"] = session.currentSession.startTimestamp ?: ""
            params["sessionId"] = it.id
            val stopEvent = AnalyticsEvent(
                    id = "_session.stop",
                    category = CATEGORY_NAME,
                    level = AnalyticsCollector.Level.INFO,
                    params = params)
            onLog(stopEvent)
        }
    }

    private fun flushEvents() {
        handler.removeCallbacks(flushRunnable)
        // A fresh UUID per flush keys the stored batch, so batches waiting for upload do not
        // overwrite each other.
        val workerId = UUID.randomUUID().toString()
        val type = Types.newParameterizedType(MutableList::class.java, AnalyticsEvent::class.java)
        var json: String? = null
        try {
            json = moshi.adapter<List<AnalyticsEvent>>(type).toJson(pendingEvents)
        } catch (e: Exception) {
        }
        preferences?.edit()?.putString(workerId, json)?.apply()
        // After clearing, the next accepted event is again number 1 and re-arms the timer.
        pendingEvents.clear()

        val connector = zcAnalytics.connectors["pinpoint"]
        // The event list travels through preferences; the worker input holds only its key, the
        // connector's project, credential and region fields, and the current session id and start.
        val data = Data.Builder()
                .putString("worker_shared_pref_key", workerId)
                .putString("pinpoint_project_id", connector?.projectId)
                .putString("pinpoint_access_key", connector?.accessKey)
                .putString("pinpoint_secret_access_key", connector?.secretAccessKey)
                .putString("pinpoint_region", connector?.region)
                .putString("current_session_id", session.currentSession.id)
                .putString("current_session_start_timestamp", session.currentSession.startTimestamp)
                .build()

        val work = OneTimeWorkRequest.Builder(UploadAnalyticsWorker::class.java)
                .setConstraints(constraints)
                .setInputData(data)
                .build()
        workManager?.enqueue(work)
    }

    private fun shouldLog(analyticsEvent: AnalyticsEvent): Boolean {
        // Session events don't respect customer configured categories and event ids
        if (analyticsEvent.id == "_session.start" || analyticsEvent.id == "_session.stop") {
            return true
        }

        // The default logging configuration
        var defaultLevel: AnalyticsCollector.Level = zcAnalytics.defaultLevel
        val excludes: MutableList<String> = mutableListOf()

        // A log may have an explicit category configuration, check to see if it is
        // included in one of the customer's categories
        zcAnalytics.categories.entries.forEach {
            if (it.key.equals(analyticsEvent.category, true)) {
                it.value.level?.let { level ->
                    defaultLevel = level
                }
                excludes.addAll(it.value.excludeIds)
                return@forEach
            }
        }

        // Ensure the log level of the event is >= the configured log level for this category and
        // verify it is not explicitly disallowed by exclusions
        return defaultLevel.compare(analyticsEvent.level) >= 0 && !excludes.contains(analyticsEvent.id)
    }

    override fun onLog(analyticsEvent: AnalyticsEvent) {
        Log.d("PINPOINT", "an: $analyticsEvent, size: ${pendingEvents.size}")

        if (shouldLog(analyticsEvent)) {
            pendingEvents.add(analyticsEvent)

            // With the defaults, event 1 arms the timer and event 10 flushes immediately,
            // cancelling it; fewer than 10 events go out when the interval ends.
            if (pendingEvents.size == 1) {
                val delayInMillis = minimumSendInterval.secondsToMillis()
                handler.postDelayed(flushRunnable, delayInMillis)
            } else if (pendingEvents.size == batchSize) {
                flushEvents()
            }
        }
    }

    override fun onSend() {
        flushEvents()
    }

    companion object {
        const val DEFAULT_SEND_INTERVAL = 30.0
        const val DEFAULT_BATCH_SIZE = 10
        const val CATEGORY_NAME = "session"
    }
}
