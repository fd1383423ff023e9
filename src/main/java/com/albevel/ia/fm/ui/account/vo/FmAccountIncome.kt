/*
 * Holds one income record; all four fields are nullable and default to null.
 */
package com.albevel.ia.fm.ui.account.vo

data class FmAccountIncome(var id:String? = null, var payTime: String? = null,
                           var payee:String? = null,   var payType:String? = null)
