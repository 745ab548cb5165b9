package com.ad.core.analytics

import kotlin.math.sign

/**
 * Interface for collecting analytics and handing them to connectors.
 */
interface AnalyticsCollector {
    /**
     * Add a connector to receive analytics.
     */
    fun add(connector: AnalyticsConnector)

    /**
     * Remove a connector to stop receiving analytics.
     */
    fun remove(connector: AnalyticsConnector)

    /**
     * Defines the level of details of analytics.
     *
     * That is how detailed the analytics events collected will be.
     */
    enum class Level(
        /** Representation of the level as a string */
        val rawValue: String,
        /** Representation of the level as an integer */
        private val rawValueInt: Int
    ) {
        /**
         * Collects no analytics.
         */
        NONE("none", 0),

        /**
         * Collects only analytics reporting errors.
         */
        ERROR("error", 1),

        /**
         * Collects all analytics events.
         */
        INFO("info", 2);

        /** Returns -1, 0 or 1 as this level is lower than, equal to or higher than [level2]. */
        fun compare(level2: Level) = (rawValueInt - level2.rawValueInt).sign
    }
}
