/*
 * Gives each tracker a new session with a random id and a formatted start time, and rotates the
 * session stored in shared preferences. Construction reads the stored id and timestamp into
 * previousSession, closed at the current start, then saves the current session in their place, so
 * the next tracker sees this one as previous.
 */
package com.obleno.obfuscated.analytics

import android.content.Context
import android.content.SharedPreferences
import com.ad.core.analytics.AnalyticsCollector
import com.ad.core.analytics.AnalyticsEvent
import com.obleno.core.analytics.internal.model.Session
import com.obleno.obfuscated.context.SdkContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

class SessionTracker {
    // ISO-8601 start timestamp, null if formatting fails
    val currentSession = Session(
            id = UUID.randomUUID().toString(),
            startTimestamp = try {
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.getDefault()).format(Date())
            } catch (e: Exception) {
                null
            }
    )
    /**
     * Stays null without an app context or a stored id, as on the first run.
     */
    var previousSession: Session? = null

    init {
        SdkContext.appContext?.getSharedPreferences(
                "session_shared_prefs",
                Context.MODE_PRIVATE)
                ?.let { sharedPreferences: SharedPreferences ->
                    sharedPreferences.getString("previous_session_id", null)?.let {
                        previousSession = Session(
                                id = it,
                                startTimestamp = sharedPreferences.getString("previous_session_timestamp", ""),
                                stopTimestamp = currentSession.startTimestamp
                        )
                    }

                    sharedPreferences.edit().putString("previous_session_id", currentSession.id).apply()
                    sharedPreferences.edit().putString("previous_session_timestamp", currentSession.startTimestamp).apply()
                }
    }

    /**
     * Carries no params; shouldLog accepts it by id whatever the category rules say.
     */
    fun createStartEvent(): AnalyticsEvent {
        return AnalyticsEvent(
                id = "_session.start",
                category = BatchingAnalyticsConnector.CATEGORY_NAME,
                level = AnalyticsCollector.Level.INFO,
                params = mapOf())
    }

    companion object
}
