package com.albevel.ia.data.api

// 列表结果 {code, msg, data:[]}
class ListResult<T> {
    var code: Int = 0
    var msg: String? = null
    var data: ArrayList<T>? = null
}
