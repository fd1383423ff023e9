package com.albevel.ia.vo

// 天气预报 (items 为空表示无数据)
class Forecast {
    var items: List<ForecastItem> = emptyList()
}
