/*
 * Type-key-value triple that can be passed in Intents and Bundles. The parcel constructor reads t,
 * k and v in the same order writeToParcel writes them, so any new field must be added to both.
 */
package com.albevel.ia.data.api

import android.os.Parcel
import android.os.Parcelable

// 类型-键-值
data class Tkv(var t: String? = null, var k: String? = null, var v: String? = null) : Parcelable {
    constructor(parcel: Parcel) : this(parcel.readString(), parcel.readString(), parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(t)
        parcel.writeString(k)
        parcel.writeString(v)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Tkv> {
        override fun createFromParcel(parcel: Parcel): Tkv = Tkv(parcel)
        override fun newArray(size: Int): Array<Tkv?> = arrayOfNulls(size)
    }
}
