package com.albevel.ia.data.api

// 字符串列表结果 {code, msg, data:[]}
class StringListResult {
    var code: Int = 0
    var msg: String? = null
    var data: List<String>? = null
}
