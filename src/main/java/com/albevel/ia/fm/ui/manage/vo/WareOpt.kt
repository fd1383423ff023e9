/*
 * One stock in, out or count record; all quantities and amounts are nullable strings.
 */
package com.albevel.ia.fm.ui.manage.vo

// 出入库、盘库记录
class WareOpt {
    var id: String? = null
    var categoryName: String? = null
    var name: String? = null
    var mu: String? = null
    var num: String? = null
    var price: String? = null
    var amount: String? = null
    var ouserName: String? = null
    var puserName: String? = null
    var time: String? = null
}
