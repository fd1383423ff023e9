/*
 * Map coordinate helpers. toGeoPoint shifts WGS-84 positions onto the GCJ-02 grid used by the
 * Chinese Google tiles and leaves points outside a fixed latitude/longitude box unchanged.
 * computeArea returns the area of a closed polygon in square meters on a sphere of radius R.
 */
package com.albevel.ia.comp.map

import android.location.Location
import org.osmdroid.util.GeoPoint
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

// 坐标工具：WGS-84 转 GCJ-02（谷歌中国图层使用），多边形面积（平方米）
object GeoUtil {
    private const val A = 6378245.0
    private const val EE = 0.00669342162296594323
    /**
     * Sphere radius used only by computeArea.
     */
    private const val R = 6378137.0

    fun toGeoPoint(loc: Location): GeoPoint = toGeoPoint(loc.latitude, loc.longitude)

    fun toGeoPoint(lat: Double, lng: Double): GeoPoint {
        // For example, longitude 150 lies east of the box, so that point is returned as given.
        if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271) return GeoPoint(lat, lng) // 国外不偏移
        // The polynomial offsets take the position relative to longitude 105 and latitude 35. The
        // lines below divide them by the local meridian and parallel radii, built from A and EE,
        // to turn them into degrees.
        var dLat = transformLat(lng - 105.0, lat - 35.0)
        var dLng = transformLng(lng - 105.0, lat - 35.0)
        val radLat = lat / 180.0 * PI
        var magic = sin(radLat)
        magic = 1 - EE * magic * magic
        val sqrtMagic = sqrt(magic)
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * PI)
        dLng = (dLng * 180.0) / (A / sqrtMagic * cos(radLat) * PI)
        return GeoPoint(lat + dLat, lng + dLng)
    }

    private fun transformLat(x: Double, y: Double): Double {
        var ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x))
        ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        ret += (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0
        ret += (160.0 * sin(y / 12.0 * PI) + 320 * sin(y * PI / 30.0)) * 2.0 / 3.0
        return ret
    }

    private fun transformLng(x: Double, y: Double): Double {
        var ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x))
        ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        ret += (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0
        ret += (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
        return ret
    }

    // 球面多边形面积（平方米）
    fun computeArea(points: List<GeoPoint>): Double {
        // Fewer than three points enclose no area.
        if (points.size < 3) return 0.0
        var total = 0.0
        // The modulo wraps the last point back to the first, so the polygon closes without
        // repeating its first point.
        for (i in points.indices) {
            val p1 = points[i]
            val p2 = points[(i + 1) % points.size]
            total += Math.toRadians(p2.longitude - p1.longitude) *
                    (2 + sin(Math.toRadians(p1.latitude)) + sin(Math.toRadians(p2.latitude)))
        }
        // abs makes the result the same whether the points run clockwise or counterclockwise.
        return abs(total * R * R / 2.0)
    }
}
