/*
 * Defines an open Parcelable base that writes and reads no fields. Subclasses can override
 * writeToParcel to add data, but CREATOR always rebuilds the base type.
 */
package com.obleno.obfuscated.messaging

import android.os.Parcel
import android.os.Parcelable

open class ParcelablePayload() : Parcelable {

    /**
     * Reads nothing from the parcel, which matches writeToParcel writing nothing.
     */
    constructor(parcel: Parcel) : this()

    override fun writeToParcel(parcel: Parcel, flags: Int) {
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = PayloadCreator()

        class PayloadCreator : Parcelable.Creator<ParcelablePayload> {
            override fun createFromParcel(parcel: Parcel): ParcelablePayload {
                return ParcelablePayload(parcel)
            }

            override fun newArray(size: Int): Array<ParcelablePayload?> {
                return arrayOfNulls(size)
            }
        }
    }
}
