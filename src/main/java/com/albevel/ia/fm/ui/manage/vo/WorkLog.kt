/*
 * Work log entry that can be passed in Intents via Parcelable. The parcel constructor reads the
 * eight strings in exactly the order writeToParcel writes them. Adding or reordering a field means
 * changing both, or values shift into the wrong properties.
 */
package com.albevel.ia.fm.ui.manage.vo

import android.os.Parcel
import android.os.Parcelable

// 工作日志条目
class WorkLog() : Parcelable {
    var type: String? = null
    var subType: String? = null
    var rid: String? = null
    var landName: String? = null
    var item: String? = null
    var content: String? = null
    var timeText: String? = null
    var statusName: String? = null

    constructor(parcel: Parcel) : this() {
        type = parcel.readString()
        subType = parcel.readString()
        rid = parcel.readString()
        landName = parcel.readString()
        item = parcel.readString()
        content = parcel.readString()
        timeText = parcel.readString()
        statusName = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeString(subType)
        parcel.writeString(rid)
        parcel.writeString(landName)
        parcel.writeString(item)
        parcel.writeString(content)
        parcel.writeString(timeText)
        parcel.writeString(statusName)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up this companion by the name CREATOR to rebuild instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<WorkLog> {
        override fun createFromParcel(parcel: Parcel): WorkLog {
            return WorkLog(parcel)
        }

        override fun newArray(size: Int): Array<WorkLog?> {
            return arrayOfNulls(size)
        }
    }
}
