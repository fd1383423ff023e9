/*
 * Holds one payment record in six nullable, mutable String fields, all defaulting to null.
 */
package com.albevel.ia.fm.ui.account.vo

data class FmAccountPay(var id:String? = null, var payTime: String? = null,
                        var payUser: String?= null, var payType:String? = null,
                        var payMethod: String? = null, var puser: String? = null)
