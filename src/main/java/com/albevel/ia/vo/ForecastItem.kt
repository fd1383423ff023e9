/*
 * Holds one forecast day as nullable strings, each null until assigned.
 */
package com.albevel.ia.vo

// 天气预报的一天 (和风天气 s6 daily_forecast 字段名)
class ForecastItem {
    var date: String? = null
    var cond_code_d: String? = null
    var tmp_min: String? = null
    var tmp_max: String? = null
    var wind_sc: String? = null
    var pcpn: String? = null
}
