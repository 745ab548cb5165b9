package com.obleno.datacollector.internal.model

/** The fields every upload carries, both as HTTP headers and in its body. */
data class HeaderFieldsModel(
    val listenerID: String,
    val limitAdTracking: Boolean,
    val playerID: String,
    val installationID: String,
    val schemaVersion: Int,
    val clientVersion: String,
    val timestamp: Long,
    val privacyRegulations: PrivacyRegulationsModel
)

data class PrivacyRegulationsModel(
    val gdprConsentValue: String,
    val ccpaConsentValue: String
)
