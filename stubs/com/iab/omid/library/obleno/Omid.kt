// Stand-in for the Open Measurement SDK library (third-party, not served
// anywhere): only the members the OM code calls. Sessions record what
// they are sent instead of passing it to the OM JS service.
package com.iab.omid.library.obleno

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
