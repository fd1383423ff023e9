/*
 * Holds one stock-in entry as mutable fields and maps the type and payType codes to display
 * labels. The store, category and status fields have defaults, so they never start null. Its
 * toString lists the fields for logging.
 */
package com.albevel.ia.fm.ui.record.vo

import java.util.ArrayList

/**
 * 入库  ware_in
 */
class OutcomeWareIn {
    var id:String? = null
    var unit:String? = null
    var farm:String? = null
    /**
     * Defaults to "-", like categoryCode and categoryName, so these read as non-null placeholders
     * until they are set.
     */
    var store:String = "-"      //大库
    var type:String? = null     //主类别
    var categoryCode:String = "-"
    var categoryName:String = "-"
    var name:String? = null     //名称
    var mu:String? = null       //单位
    var price:Number? = null
    var inventory:String? = null    //初始结余
    /**
     * Starts as "1", unlike the nullable fields, so a new instance counts as valid unless it is
     * changed.
     */
    var status:String = "1"         //有效状态
    var cUser:String? = null    //创建操作者
    var mTime:String? = null    //更新日期
    var ctime:String? = null    //创建时间
    var mUser:String? = null    //更新操作者
    var ware:String? = null     //仓库
    var time:String? = null     //入库日期
    var num:Number? = null
    var amount:Number? = null
    var memo:String? = null
    var pUser:String? = null    //经手人
    var payType:String? = null  //支付类别(0:待支付,1:现金,2:转账)
    var cuser:String? = null
    var payTime:String? = null
    var payUser:String? = null
    var pices:ArrayList<String>? = null

    /**
     * Only "01" and "02" map to named types; any other code, including null, reads as 其他.
     */
    val typeString:String get() = when(type) {
        "02" -> "肥料"
        "01" -> "农药"
        else -> "其他"
    }
    val payTypeString:String get() = when(payType) {
        "0" -> "待支付"
        "1" -> "现金"
        "2" -> "转账"
        else -> "其他"
    }

    override fun toString(): String {
        return "OutcomeWareIn(id=$id, unit=$unit, farm=$farm, store='$store', type=$type, categoryCode='$categoryCode', categoryName='$categoryName', name=$name, mu=$mu, price=$price, inventory=$inventory, status='$status', cUser=$cUser, mTime=$mTime, ctime=$ctime, mUser=$mUser, ware=$ware, time=$time, num=$num, amount=$amount, memo=$memo, pUser=$pUser, payType=$payType, cuser=$cuser, payTime=$payTime, payUser=$payUser, pices=$pices)"
    }
}
