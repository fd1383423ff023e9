package com.albevel.ia.data.api

import java.io.Serializable

// 地块边界点（type: 0 中间插入点, 1 首点, 2 中间点, 3 末点）
class MapPoint(var id: String, var lat: Double, var lng: Double,
               var pre: MapPoint? = null, var next: MapPoint? = null, var type: Int = 0) : Serializable
