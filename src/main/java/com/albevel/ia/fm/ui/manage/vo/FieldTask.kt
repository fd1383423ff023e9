/*
 * Plain record of a field task whose status code maps to a display label and a colour through two
 * computed properties.
 */
package com.albevel.ia.fm.ui.manage.vo

class FieldTask {
    var id:String?=null
    var unit:String?=null
    var farm:String?=null
    var farmName:String?=null
    var land:String?=null
    var landName:String?=null
    var cropCode:String?=null
    var cropName:String?=null
    var memo:String?=null
    var euser:String?=null
    var euserName:String?=null
    var rtime:String?=null
    var ptime:String?=null
    var etime:String?=null
    var cuser:String?=null
    var ctime:String?=null
    var status:String?=null

    /**
     * Recomputed on every read. Status codes other than 1, 2, 3 and 8, including null, give an
     * empty string.
     */
    val statusText:String get(){
        return when(status){
            "1"->"待确认"
            "2"->"已确认"
            "3"->"已完成"
            "8"->"已作废"
            else->""
        }
    }

    /**
     * Packed ARGB as a Long, with alpha ff in the top byte. For example, status 2 gives
     * 0xff0000cc, opaque blue. Unknown or null status gives 0.
     */
    val statusColor:Long get() {
        return when(status){
            "1"->0xffcc0000
            "2"->0xff0000cc
            "3"->0xff00cc00
            "8"->0xffcc6600
            else->0
        }
    }
}
