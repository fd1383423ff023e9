package com.albevel.ia.vo

// 实况天气 (和风天气 s6 now 字段名; cond_code 为空表示无数据)
class Weather {
    var cond_code: String? = null
    var parent_city: String? = null
    var tmp: String? = null
    var wind_dir: String? = null
    var wind_sc: String? = null
    var hum: String? = null
    var pcpn: String? = null
    var date: String? = null
}
