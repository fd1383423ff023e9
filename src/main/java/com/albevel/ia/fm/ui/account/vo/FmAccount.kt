/*
 * Holds one account record as mutable fields that all default to null, which allows a no-argument
 * instance.
 */
package com.albevel.ia.fm.ui.account.vo

data class FmAccount(var id:String? = null, var userName:String? = null, var payName:String? = null, var content:String? = null,var payTime:String? = null,
                     var ctime:String? = null, var amount:Number? = null, var num:Number? = null,var product:String? = null, var name:String? = null,
                     var mu:String? = null, var payType:String? = null, var contact:String? = null,var customer:String? = null, var level:String? = null,
                     var price:Number? = null, var memo:String? = null, var oUser:String? = null)
