/*
 * Warehouse stock item as sent by the server; every field, including the inventory amount, is a
 * nullable string.
 */
package com.albevel.ia.fm.ui.manage.vo

// 农资物品（仓库）
class Ware {
    var id: String? = null
    var farm: String? = null
    var farmName: String? = null
    var type: String? = null
    var typeName: String? = null
    var categoryCode: String? = null
    var categoryName: String? = null
    var name: String? = null
    var mu: String? = null
    var inventory: String? = null
    var ctime: String? = null
    var mtime: String? = null
}
