/*
 * Resource put into a farm job, parcelable for passing between screens. The type constructor fills
 * typeName from the type code: "02" gives the fertilizer label, and any unlisted code gives the
 * "other" label.
 */
package com.albevel.ia.fm.ui.manage.vo

import android.os.Parcel
import android.os.Parcelable

// 作业投入资源
class WorkResource() : Parcelable {
    var type: String? = null
    var typeName: String? = null
    var rid: String? = null
    var name: String? = null
    var consumable: String? = null
    var price: Double = 0.0
    var wu: String? = null
    var wn: Double? = null
    var ord: Int = 0

    constructor(type: String) : this() {
        this.type = type
        typeName = when (type) {
            "01" -> "农药"
            "02" -> "化肥"
            "03" -> "农机农具"
            "04" -> "种苗"
            else -> "其他"
        }
    }

    /**
     * Reads fields in the order writeToParcel writes them; the two must change together.
     */
    constructor(parcel: Parcel) : this() {
        type = parcel.readString()
        typeName = parcel.readString()
        rid = parcel.readString()
        name = parcel.readString()
        consumable = parcel.readString()
        price = parcel.readDouble()
        wu = parcel.readString()
        // wn may be null, so it goes through writeValue and readValue, which record a null marker.
        // price and ord use primitive calls and are never null.
        wn = parcel.readValue(Double::class.java.classLoader) as? Double
        ord = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeString(typeName)
        parcel.writeString(rid)
        parcel.writeString(name)
        parcel.writeString(consumable)
        parcel.writeDouble(price)
        parcel.writeString(wu)
        parcel.writeValue(wn)
        parcel.writeInt(ord)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<WorkResource> {
        override fun createFromParcel(parcel: Parcel): WorkResource {
            return WorkResource(parcel)
        }

        override fun newArray(size: Int): Array<WorkResource?> {
            return arrayOfNulls(size)
        }
    }
}
