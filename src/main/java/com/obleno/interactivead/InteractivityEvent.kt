package com.obleno.interactivead

/** What an interactive ad asks of the app: an ad about to be skipped, skipped, or extended. */
enum class InteractivityEvent {
    AD_WILL_BE_SKIPPED,
    SKIP_AD,
    EXTEND_AD
}
