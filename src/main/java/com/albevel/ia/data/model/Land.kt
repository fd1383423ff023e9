/*
 * Models a land plot passed between Android components as a Parcelable, with identifiers,
 * coordinates, optional numeric readings and a crop list. The Parcel constructor and writeToParcel
 * must handle fields in the same order, and CREATOR rebuilds instances through that constructor.
 * Helpers expose the crops as one joined string or by position.
 */
package com.albevel.ia.data.model

import android.os.Parcel
import android.os.Parcelable
import com.albevel.ia.data.api.Vt

public class Land() : Parcelable {
    var id: String? = null
    var farm: String? = null
    var code: String? = null
    var name: String? = null
    var lng: Double = 0.0
    var lat: Double = 0.0
    var map: String? = null
    var pic: String? = null
    var fence: String? = null
    var area: Int? = null
    var rarea: Double? = null
    var wd: Double? = null
    var wf: Double? = null
    var ct: Double? = null
    var ch: Double? = null
    var st: Double? = null
    var sh: Double? = null
    var li: Double? = null
    var rf: Double? = null
    var ec: Double? = null
    var farmName: String? = null
    //种植农作物
    var crops: List<Vt>? = null
    /**
     * Joins the non-empty text of each crop with commas, so texts Rice, empty and Corn give
     * "Rice,Corn"; a null or empty list, or one with no usable text, gives an empty string.
     */
    val cropName : String get() {
        if(crops == null || crops!!.isEmpty()){
            return ""
        }
        val names = ArrayList<String>()
        crops!!.forEach{
            if(it.text!=null&&!it.text.isNullOrEmpty()){
                names.add(it.text!!)
            }
        }
        if(names.isNullOrEmpty()){
            return ""
        }
        return names.joinToString(",")
    }

    /**
     * Gives the value of the crop at index, or null if the list is null or empty or index is at or
     * past its end; with two crops, index 2 yields null.
     */
    public fun getCropCode(index: Int) : String? {
        if(crops == null || crops!!.isEmpty()){
            return null
        }
        if(crops!!.size > index){
            return crops!!.get(index).value
        }
        return null
    }

    /**
     * Same bounds rule as getCropCode, but returns the whole entry.
     */
    public fun getCrop(index: Int) : Vt? {
        if(crops == null || crops!!.isEmpty()){
            return null
        }
        if(crops!!.size > index){
            return crops!!.get(index)
        }
        return null
    }

    /**
     * Reads in exactly the order writeToParcel writes; changing one side alone misaligns every
     * later field.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        farm = parcel.readString()
        code = parcel.readString()
        name = parcel.readString()
        lng = parcel.readDouble()
        lat = parcel.readDouble()
        map = parcel.readString()
        pic = parcel.readString()
        fence = parcel.readString()
        // readValue with a safe cast restores a null written by writeValue as null instead of a
        // default number.
        area = parcel.readValue(Int::class.java.classLoader) as? Int
        rarea = parcel.readValue(Double::class.java.classLoader) as? Double
        wd = parcel.readValue(Double::class.java.classLoader) as? Double
        wf = parcel.readValue(Double::class.java.classLoader) as? Double
        ct = parcel.readValue(Double::class.java.classLoader) as? Double
        ch = parcel.readValue(Double::class.java.classLoader) as? Double
        st = parcel.readValue(Double::class.java.classLoader) as? Double
        sh = parcel.readValue(Double::class.java.classLoader) as? Double
        li = parcel.readValue(Double::class.java.classLoader) as? Double
        rf = parcel.readValue(Double::class.java.classLoader) as? Double
        ec = parcel.readValue(Double::class.java.classLoader) as? Double
        farmName = parcel.readString()
        crops = parcel.createTypedArrayList(Vt)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(farm)
        parcel.writeString(code)
        parcel.writeString(name)
        // lng and lat are non-null, so they are written as plain doubles without the null handling
        // writeValue gives the nullable fields.
        parcel.writeDouble(lng)
        parcel.writeDouble(lat)
        parcel.writeString(map)
        parcel.writeString(pic)
        parcel.writeString(fence)
        parcel.writeValue(area)
        parcel.writeValue(rarea)
        parcel.writeValue(wd)
        parcel.writeValue(wf)
        parcel.writeValue(ct)
        parcel.writeValue(ch)
        parcel.writeValue(st)
        parcel.writeValue(sh)
        parcel.writeValue(li)
        parcel.writeValue(rf)
        parcel.writeValue(ec)
        parcel.writeString(farmName)
        // A null crop list round-trips as null through createTypedArrayList.
        parcel.writeTypedList(crops)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Land> {
        override fun createFromParcel(parcel: Parcel): Land {
            return Land(parcel)
        }

        override fun newArray(size: Int): Array<Land?> {
            return arrayOfNulls(size)
        }
    }
}
