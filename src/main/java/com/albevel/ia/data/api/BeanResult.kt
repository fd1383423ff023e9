package com.albevel.ia.data.api

// 对象结果 {code, msg, data:{}}
class BeanResult<T> {
    var code: Int = 0
    var msg: String? = null
    var data: T? = null
}
