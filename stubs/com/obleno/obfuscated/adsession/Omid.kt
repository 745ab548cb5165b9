// Stand-in for the Open Measurement SDK library (third-party, embedded by the first commit under
// renamed packages, not served anywhere): only the members the OM code calls. Sessions record what
// they are sent instead of passing it to the OM JS service.
package com.obleno.obfuscated.adsession

import android.content.Context
import android.media.AudioManager

object Omid {
    private var appContext: Context? = null

    fun isActive(): Boolean = appContext != null

    fun activate(context: Context) {
        appContext = context.applicationContext
    }

    /** The music stream's volume as a portion of its maximum (0 when unknown). */
    internal fun deviceVolume(): Float {
        val audio = appContext?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return 0f
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        return if (max > 0) audio.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / max else 0f
    }
}

enum class CreativeType { HTML_DISPLAY, NATIVE_DISPLAY, VIDEO, AUDIO, DEFINED_BY_JAVASCRIPT }

enum class ImpressionType { DEFINED_BY_JAVASCRIPT, BEGIN_TO_RENDER }

enum class Owner { NATIVE, NONE }

/** The error type of [AdSession.error]. */
enum class ErrorType { GENERIC, VIDEO }

/** The purpose of a friendly obstruction. */
enum class FriendlyObstructionPurpose { VIDEO_CONTROLS, CLOSE_AD, NOT_VISIBLE, OTHER }

/** The ad's position in the content. */
enum class Position { STANDALONE }

enum class InteractionType { CLICK }

enum class PlayerState { MINIMIZED, COLLAPSED, NORMAL, EXPANDED, FULLSCREEN }
