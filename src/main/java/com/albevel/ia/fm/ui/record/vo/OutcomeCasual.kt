/*
 * Holds one manually entered expense record as nullable mutable fields, maps its payType code to a
 * display label and formats the fields into a string for logging.
 */
package com.albevel.ia.fm.ui.record.vo

/**
 * 手工录入支出
 */
class OutcomeCasual {
    var id:String? = null
    var unit:String? = null
    var farm:String? = null
    var payTime:String? = null      //支付日期
    var payName:String? = null     //支付人
    var price:Int? = null
    var num:Number? = null
    var amount:Number? = null
    var payType:String? = null      //支付方式(0:待支付;1:现金;2:转账;)
    var content:String? = null      //内容（名称或备注）
    var user:String? = null     //操作人
    var ctime:String? = null    //录入时间

    /**
     * Computed on each read from payType; for example "2" gives 转账, while null or any unlisted
     * code falls to 其他.
     */
    val payTypeString:String get() = when(payType) {
        "0" -> "待支付"
        "1" -> "现金"
        "2" -> "转账"
        else -> "其他"
    }

    override fun toString(): String {
        return "OutcomeCasual(id=$id, unit=$unit, farm=$farm, payTime=$payTime, payName=$payName, price=$price, num=$num, amount=$amount, payType=$payType, content=$content, user=$user)"
    }
}
