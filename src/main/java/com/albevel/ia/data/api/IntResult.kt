package com.albevel.ia.data.api

// 整数结果 {code, msg, data}
class IntResult {
    var code: Int = 0
    var msg: String? = null
    var data: Int? = null
}
