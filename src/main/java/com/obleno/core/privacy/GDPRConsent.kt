package com.obleno.core.privacy

/** The user's GDPR consent, as the app sets it. */
enum class GDPRConsent(val rawValue: String) {
    NOT_APPLICABLE("notApplicable"),
    GRANTED("granted"),
    DENIED("denied");

    /** The ad request's consent flag: null when GDPR does not apply, else "1" or "0". */
    fun stringValue(): String? = when (this) {
        NOT_APPLICABLE -> null
        GRANTED -> "1"
        DENIED -> "0"
    }
}
