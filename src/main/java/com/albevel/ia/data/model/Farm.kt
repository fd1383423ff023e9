package com.albevel.ia.data.model

/**
 * 包含每户的示范户信息与农田信息
 */
data class Farm(
        var id: String? = null,
        var no: String? = null,
        var name: String? = null,
        var unit: String? = null,
        var contractor: String? = null,
        var mobile: String? = null,
        var lng: Double = 0.0,
        var lat: Double = 0.0,
        var landCount: Int = 0
)
