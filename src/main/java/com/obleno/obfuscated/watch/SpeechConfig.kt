package com.obleno.obfuscated.watch

import android.os.Parcel
import com.obleno.obfuscated.messaging.ParcelablePayload

/**
 * What the phone sends the watch app with a detector command (/start-detector, /pause-detector,
 * ...): the detector's name first, then the speech detector's settings (times in ms, flags 0/1).
 */
class SpeechConfig(
    val detectorId: String,
    val sourceLang: String = "",
    val listeningLimit: Long = 0,
    val silenceDuration: Long = -1,
    val variableListening: Long = 0,
    val ignoresUntilSilence: Long = 0
) : ParcelablePayload() {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(detectorId)
        parcel.writeString(sourceLang)
        parcel.writeLong(listeningLimit)
        parcel.writeLong(silenceDuration)
        parcel.writeLong(variableListening)
        parcel.writeLong(ignoresUntilSilence)
    }
}
