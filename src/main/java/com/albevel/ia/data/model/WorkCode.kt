/*
 * Carries an integer code and four optional lists of entries across Android components as a
 * Parcelable. The Parcel constructor reads the code and then the lists in the same order
 * writeToParcel writes them, and CREATOR rebuilds instances through that constructor.
 */
package com.albevel.ia.data.model

import android.os.Parcel
import android.os.Parcelable
import com.albevel.ia.data.api.Tkv

public class WorkCode():Parcelable{
    var code : Int = 0
    var workUnits : List<Tkv>? = null
    var tool : List<Tkv>? = null
    var pes : List<Tkv>? = null
    var fer : List<Tkv>? = null
    /**
     * Each list read back is null when a null list was written, so callers must null-check all
     * four.
     */
    constructor(parcel: Parcel) : this() {
        code = parcel.readInt()
        workUnits = parcel.createTypedArrayList(Tkv)
        tool = parcel.createTypedArrayList(Tkv)
        pes = parcel.createTypedArrayList(Tkv)
        fer = parcel.createTypedArrayList(Tkv)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(code)
        dest.writeTypedList(workUnits)
        dest.writeTypedList(tool)
        dest.writeTypedList(pes)
        dest.writeTypedList(fer)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<WorkCode> {
        override fun createFromParcel(parcel: Parcel): WorkCode {
            return WorkCode(parcel)
        }

        override fun newArray(size: Int): Array<WorkCode?> {
            return arrayOfNulls(size)
        }
    }
}
