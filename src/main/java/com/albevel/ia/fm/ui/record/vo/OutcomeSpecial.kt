/*
 * Special expense record. payTypeString maps codes 0, 1 and 2 to their labels and anything else,
 * including null, to "other".
 */
package com.albevel.ia.fm.ui.record.vo

/** 专项支出 */
class OutcomeSpecial {
    var farm:String? = null
    var payTime:String? = null      //支付日期
    var name:String? = null         //收款方姓名
    var content:String? = null      //事项
    var amount:Number? = null
    var payType:String? = null      //支付方式(0:待支付;1:现金;2:转账;)
    var user:String? = null     //经办人
    var ctime:String? = null    //录入时间

    val payTypeString:String get() = when(payType) {
        "0" -> "待支付"
        "1" -> "现金"
        "2" -> "转账"
        else -> "其他"
    }
}
