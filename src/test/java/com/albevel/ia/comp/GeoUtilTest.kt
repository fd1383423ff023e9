package com.albevel.ia.comp

import com.albevel.ia.comp.map.GeoUtil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.osmdroid.util.GeoPoint

/* 坐标换算（WGS-84 -> GCJ-02）与地块面积 */
class GeoUtilTest {
    @Test
    fun convertsGpsToChinaMapDatumAndComputesSquareMetres() {
        val p = GeoUtil.toGeoPoint(39.908692, 116.397477) // 天安门 GPS 坐标
        // Tolerance 2e-5° is about 2 m; the datum shift adds roughly 0.0014° latitude and 0.0062°
        // longitude.
        assertEquals(39.910095, p.latitude, 2e-5)
        assertEquals(116.403721, p.longitude, 2e-5)
        val side = listOf(GeoPoint(20.0, 110.0), GeoPoint(20.001, 110.0), GeoPoint(20.001, 110.001), GeoPoint(20.0, 110.001))
        // 0.001° latitude ≈ 111.32 m and 0.001° longitude at 20°N ≈ 111.32·cos 20° ≈ 104.6 m,
        // about 11,644 m²; 120 m² is roughly 1%.
        assertEquals(111.32 * 104.6, GeoUtil.computeArea(side), 120.0) // 约 0.001° x 0.001° 的方块
    }
}
