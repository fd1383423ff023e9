/*
 * Parcelable grouping of one user's id and name with that user's WorkLog entries. It is written
 * and read back in the same order: user, then userName, then logs.
 */
package com.albevel.ia.fm.ui.manage.vo

import android.os.Parcel
import android.os.Parcelable

class UserWorkLog(): Parcelable {
    var user:String?=null
    var userName:String?=null
    /**
     * Starts empty rather than null, and the Parcel constructor keeps it non-null.
     */
    var logs:List<WorkLog> =ArrayList()

    constructor(parcel: Parcel) : this() {
        user = parcel.readString()
        userName = parcel.readString()
        // writeToParcel always writes a non-null list, so a list is read here. The !! would throw
        // only on a parcel holding a null list.
        logs = parcel.createTypedArrayList(WorkLog.CREATOR)!!
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(user)
        parcel.writeString(userName)
        // Writes each WorkLog through its own writeToParcel without a class name, which is why
        // reading needs WorkLog.CREATOR.
        parcel.writeTypedList(logs)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UserWorkLog> {
        override fun createFromParcel(parcel: Parcel): UserWorkLog {
            return UserWorkLog(parcel)
        }

        override fun newArray(size: Int): Array<UserWorkLog?> {
            return arrayOfNulls(size)
        }
    }


}
