/*
 * Parcelable record of a field entry, holding string attributes plus tag and picture lists so it
 * can be passed between Android components. writeToParcel puts every property into the Parcel in a
 * fixed order. The Parcel constructor reads them back in that same order, and CREATOR rebuilds
 * instances through it. Every property starts null, and a null string or list comes back as null
 * after a round trip.
 */
package com.albevel.ia.fm.ui.manage.vo

import android.os.Parcel
import android.os.Parcelable

class Field() : Parcelable{
    var id:String?=null
    // 作息ID
    var unit:String?=null
    // 作息所在独立工作组织
    var farm:String?=null
    // 场号
    var land:String?=null
    // 地标
    var cropCode:String?=null
    // 作物品种
    var cropName:String?=null
    // 作物名称
    var task:String?=null
    // 任务
    var result:String?=null
    // 实际结果
    var memo:String?=null
    // 备注
    var user:String?=null
    // 责任人
    var time:String?=null
    // 确定时间
    var cuser:String?=null
    
    var ctime:String?=null
    var muser:String?=null
    var mtime:String?=null
    var status:String?=null

    var farmName:String?=null
    var landName:String?=null

    var tagText:String?=null
    var userName:String?=null
    var tags:List<String> ?=null
    var pics:List<String> ?=null

    /**
     * Reads values positionally, in exactly the order writeToParcel writes them. Adding, removing
     * or reordering a property must be done in both methods, or every later value lands in the
     * wrong property.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        unit = parcel.readString()
        farm = parcel.readString()
        land = parcel.readString()
        cropCode = parcel.readString()
        cropName = parcel.readString()
        task = parcel.readString()
        result = parcel.readString()
        memo = parcel.readString()
        user = parcel.readString()
        time = parcel.readString()
        cuser = parcel.readString()
        ctime = parcel.readString()
        muser = parcel.readString()
        mtime = parcel.readString()
        status = parcel.readString()
        farmName = parcel.readString()
        landName = parcel.readString()
        tagText = parcel.readString()
        userName = parcel.readString()
        // Lists come back as new ArrayList instances, or as null when null was written.
        tags = parcel.createStringArrayList()
        pics = parcel.createStringArrayList()
    }

    /**
     * flags is ignored. The twenty strings go first and the two lists last, which is the order the
     * Parcel constructor expects.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(unit)
        parcel.writeString(farm)
        parcel.writeString(land)
        parcel.writeString(cropCode)
        parcel.writeString(cropName)
        parcel.writeString(task)
        parcel.writeString(result)
        parcel.writeString(memo)
        parcel.writeString(user)
        parcel.writeString(time)
        parcel.writeString(cuser)
        parcel.writeString(ctime)
        parcel.writeString(muser)
        parcel.writeString(mtime)
        parcel.writeString(status)
        parcel.writeString(farmName)
        parcel.writeString(landName)
        parcel.writeString(tagText)
        parcel.writeString(userName)
        parcel.writeStringList(tags)
        parcel.writeStringList(pics)
    }

    /**
     * 0 because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * A companion named CREATOR is exposed as the static CREATOR field that Android looks up to
     * unparcel Field, so the name must not change.
     */
    companion object CREATOR : Parcelable.Creator<Field> {
        override fun createFromParcel(parcel: Parcel): Field {
            return Field(parcel)
        }

        /**
         * Returns an array whose slots are all null.
         */
        override fun newArray(size: Int): Array<Field?> {
            return arrayOfNulls(size)
        }
    }


}
