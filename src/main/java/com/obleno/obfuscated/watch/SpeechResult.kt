package com.obleno.obfuscated.watch

import android.os.Parcel
import android.os.Parcelable

/**
 * What the watch app sends back (/did-detect, /on-error): the detector's name first, then an
 * error message, the phrases heard and a SpeechRecognizer error code. Every detector decodes
 * every message and keeps those with its name, so fields that cannot be read stay empty.
 */
class SpeechResult(
    val detectorName: String,
    val errorMessage: String? = null,
    val speechStrings: List<String>? = null,
    val errorCode: Int = -1
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(detectorName)
        parcel.writeString(errorMessage)
        parcel.writeStringList(speechStrings)
        parcel.writeInt(errorCode)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SpeechResult> {
            override fun createFromParcel(parcel: Parcel): SpeechResult {
                val name = parcel.readString() ?: ""
                return try {
                    SpeechResult(name, parcel.readString(), parcel.createStringArrayList(), parcel.readInt())
                } catch (e: RuntimeException) {
                    SpeechResult(name)
                }
            }

            override fun newArray(size: Int): Array<SpeechResult?> = arrayOfNulls(size)
        }
    }
}
