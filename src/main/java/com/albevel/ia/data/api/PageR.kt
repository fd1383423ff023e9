package com.albevel.ia.data.api

// 分页结果 {code, msg, total, rows:[]}
class PageR<T> {
    var code: Int = 0
    var msg: String? = null
    var total: Int = 0
    var rows: ArrayList<T>? = null
}
