/*
 * Parcelable record of one work entry: land, crop, times, work item, input amount and unit, memo
 * and status, plus picture names and a list of WorkResource. writeToParcel and the Parcel
 * constructor mirror each other field for field, and CREATOR rebuilds instances through that
 * constructor. Any property added here must be written and read at the same position in both
 * methods.
 */
package com.albevel.ia.fm.ui.manage.vo

import android.os.Parcel
import android.os.Parcelable

class Work() : Parcelable{

    var id:String?=null
    // 作息ID
    
    var land:String?=null
    // 地标
    var cropCode:String?=null
    // 作物品种
    var cropName:String?=null
    // 作物名称
    var stime:String?=null
    // 开始时间
    var etime:String?=null
    // 结束时间
    var itemCode:String?=null
    // 作业项
    var itemName:String?=null
    // 作业项名称
    var wn:Double?=null
    // 投入至
    var wu:String?=null
    // 投入单位
    var eu:String?=null
    
    var memo:String?=null
    // 作息备注
    var status:String?=null
    

    var pics: List<String>?=null
    // 作业现场
    var resources: List<WorkResource>?=null
    // 作业资源
    var landName:String?=null
    var euName:String?=null

    /**
     * Reads positionally in the same order writeToParcel writes. One mismatch shifts every later
     * value.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        land = parcel.readString()
        cropCode = parcel.readString()
        cropName = parcel.readString()
        stime = parcel.readString()
        etime = parcel.readString()
        itemCode = parcel.readString()
        itemName = parcel.readString()
        // writeValue stores a type tag, so a null wn comes back as null. The as? cast gives null,
        // not an exception, if something other than a Double is read.
        wn = parcel.readValue(Double::class.java.classLoader) as? Double
        wu = parcel.readString()
        eu = parcel.readString()
        memo = parcel.readString()
        status = parcel.readString()
        pics = parcel.createStringArrayList()
        // Each resource is rebuilt through WorkResource.CREATOR. A null list written gives null
        // here.
        resources = parcel.createTypedArrayList(WorkResource.CREATOR)
        landName = parcel.readString()
        euName = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(land)
        parcel.writeString(cropCode)
        parcel.writeString(cropName)
        parcel.writeString(stime)
        parcel.writeString(etime)
        parcel.writeString(itemCode)
        parcel.writeString(itemName)
        // writeValue rather than writeDouble, because writeDouble cannot carry null.
        parcel.writeValue(wn)
        parcel.writeString(wu)
        parcel.writeString(eu)
        parcel.writeString(memo)
        parcel.writeString(status)
        parcel.writeStringList(pics)
        // Writes the resources without class names, matching the createTypedArrayList call that
        // reads them.
        parcel.writeTypedList(resources)
        parcel.writeString(landName)
        parcel.writeString(euName)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Work> {
        override fun createFromParcel(parcel: Parcel): Work {
            return Work(parcel)
        }

        override fun newArray(size: Int): Array<Work?> {
            return arrayOfNulls(size)
        }
    }

}
