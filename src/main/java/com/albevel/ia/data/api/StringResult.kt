package com.albevel.ia.data.api

// 字符串结果 {code, msg, data}
class StringResult {
    var code: Int = 0
    var msg: String? = null
    var data: String? = null
}
