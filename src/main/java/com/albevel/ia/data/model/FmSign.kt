/*
 * Holds one record of text fields and two coordinate pairs, and makes it Parcelable so it can be
 * written to and rebuilt from a Parcel. writeToParcel writes the eleven properties in declaration
 * order, and the Parcel constructor, reached through CREATOR.createFromParcel, reads them back in
 * that same order.
 */
package com.albevel.ia.data.model

import android.os.Parcel
import android.os.Parcelable

/**
 * 签到或签退的数据。
 */
data class FmSign(
        var id: String? = null,
        var type: String? = null,
        var time: String? = null,
        var locationLng: Double = 0.0,
        var locationLat: Double = 0.0,
        var lng: Double = 0.0,
        var lat: Double = 0.0,
        var address: String? = null,
        var memo: String? = null,
        var pic: String? = null,
        var name: String? = null
) : Parcelable {

    /**
     * Reads fields in exactly the order writeToParcel writes them; values carry no tags, so
     * reordering either side shifts every later value.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(type)
        parcel.writeString(time)
        parcel.writeDouble(locationLng)
        parcel.writeDouble(locationLat)
        parcel.writeDouble(lng)
        parcel.writeDouble(lat)
        parcel.writeString(address)
        parcel.writeString(memo)
        parcel.writeString(pic)
        parcel.writeString(name)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up this object by the name CREATOR; newArray returns null-filled slots.
     */
    companion object CREATOR : Parcelable.Creator<FmSign> {
        override fun createFromParcel(parcel: Parcel): FmSign {
            return FmSign(parcel)
        }

        override fun newArray(size: Int): Array<FmSign?> {
            return arrayOfNulls(size)
        }
    }

}
