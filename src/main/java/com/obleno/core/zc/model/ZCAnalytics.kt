package com.obleno.core.zc.model

import com.ad.core.analytics.AnalyticsCollector

/**
 * The analytics section of the ZC config: the upload connectors by name ("pinpoint"), the level
 * kept by default, and per-category levels and excluded event ids.
 */
data class ZCAnalytics(
    val connectors: Map<String, ZCAnalyticsConnector> = emptyMap(),
    val defaultLevel: AnalyticsCollector.Level = AnalyticsCollector.Level.ERROR,
    val categories: Map<String, ZCAnalyticsCategory> = emptyMap()
)

/** Credentials and batching of one upload connector; batchSize and minimumSendInterval (s) have defaults in the connector. */
data class ZCAnalyticsConnector(
    val accessKey: String? = null,
    val secretAccessKey: String? = null,
    val region: String? = null,
    val projectId: String? = null,
    val batchSize: Int? = null,
    val minimumSendInterval: Double? = null
)

/** A null level keeps the default level for the category. */
data class ZCAnalyticsCategory(
    val level: AnalyticsCollector.Level? = null,
    val excludeIds: List<String> = emptyList()
)
