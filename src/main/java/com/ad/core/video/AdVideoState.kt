/*
 * Ad video display states with integer raw values; toAdVideoState maps back, giving null for
 * unknown values such as 5.
 */
package com.ad.core.video

enum class AdVideoState(val rawValue: Int) {
    NORMAL(0),
    MINIMIZED(1),
    COLLAPSED(2),
    EXPANDED(3),
    FULLSCREEN(4);

    companion object {
        fun toAdVideoState(rawValue: Int): AdVideoState? = values().firstOrNull { it.rawValue == rawValue }
    }
}
