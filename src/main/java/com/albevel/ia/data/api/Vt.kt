/*
 * Value-text code entry that can be parceled, with value written first and then text. A null value
 * read from a parcel becomes an empty string. toString returns the text, or empty when there is
 * none, so widgets that print items show the label.
 */
package com.albevel.ia.data.api

import android.os.Parcel
import android.os.Parcelable

// 值-文本对（代码表项）
data class Vt(var value: String = "", var text: String? = null) : Parcelable {
    constructor(parcel: Parcel) : this(parcel.readString() ?: "", parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(value)
        parcel.writeString(text)
    }

    override fun describeContents(): Int = 0

    override fun toString(): String = text ?: ""

    companion object CREATOR : Parcelable.Creator<Vt> {
        override fun createFromParcel(parcel: Parcel): Vt = Vt(parcel)
        override fun newArray(size: Int): Array<Vt?> = arrayOfNulls(size)
    }
}
