/*
 * Lists player states with text forms in rawValue; FOREGROUND and BACKGROUND use foregrounded and
 * backgrounded.
 */
package com.ad.core.macro

enum class PlayerState(val rawValue: String) {
    MUTED("muted"),
    FULLSCREEN("fullscreen"),
    FOREGROUND("foregrounded"),
    BACKGROUND("backgrounded")
}
