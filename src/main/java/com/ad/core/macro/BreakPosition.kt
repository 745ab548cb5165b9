package com.ad.core.macro

/**
 * Where an ad break sits in the content; rawValue is the VAST [BREAKPOSITION] value.
 */
enum class BreakPosition(val rawValue: Int) {
    PREROLL(1),
    MIDROLL(2),
    POSTROLL(3),
    STANDALONE(4)
}
