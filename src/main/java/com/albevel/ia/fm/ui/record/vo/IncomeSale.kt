/*
 * Sales income record. payTypeString turns the payType code into its label, and any code other
 * than 0, 1 or 2, including null, shows as "other".
 */
package com.albevel.ia.fm.ui.record.vo

/** 销售收入 */
class IncomeSale {
    var farm:String? = null
    var payTime:String? = null      //收款日期
    var product:String? = null      //产品
    var level:String? = null        //等级
    var num:Number? = null
    var price:Number? = null
    var amount:Number? = null
    var payType:String? = null      //收款方式(0:待收款;1:现金;2:转账;)
    var customer:String? = null     //客户
    var contact:String? = null      //联系方式
    var user:String? = null     //经办人
    var ctime:String? = null    //录入时间

    val payTypeString:String get() = when(payType) {
        "0" -> "待收款"
        "1" -> "现金"
        "2" -> "转账"
        else -> "其他"
    }
}
