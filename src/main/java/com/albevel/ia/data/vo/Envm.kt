/*
 * Holds one record of environment readings together with the fields used to reach its video
 * stream. Its getters turn the raw numbers into display text. Any reading above 32000 shows as "~"
 * instead of a number. The stream address is built from msUser, msPswd, msHost and no, and wind
 * speed is mapped to a named force level.
 */
package com.albevel.ia.data.vo

class Envm {
    var land: String? = null
    var landName: String? = null
    var name: String? = null
    var msUser: String? = null
    var msPswd: String? = null
    var msHost: String? = null
    var v01: Float = 0.toFloat() //气温
    var v02: Float = 0.toFloat() //气湿
    var v03: Float = 0.toFloat()
    var v04: Float = 0.toFloat() //风速
    var v05: Float = 0.toFloat() //土湿
    var v06: Float = 0.toFloat() //土温
    var v07: Int = 0 //光照
    var v08: Float = 0.toFloat() //降雨
    var id: String? = null
    var no: String? = null
    var status: String? = null
    var ptz: String? = null
    var pic: String? = null
    var accTemp: Float = 0.toFloat() //积温
    var stime: String? = null
    var seq: Int? = 0

    val rtsp: String
        get() {

            var rtsp = ""
            if (msUser != null && msHost != null) {
                rtsp = "rtsp://$msUser:$msPswd@$msHost/$no"
            }
            return rtsp
        }

    val weatherTemp: String
        get() = if (v01 > 32000) {
            "~"
        } else "$v01 ℃"

    val weatherHumi: String
        get() = if (v02 > 32000) {
            "~"
        } else "$v02"

    val soilTemp: String
        get() = if (v06 > 32000) {
            "~"
        } else "$v06 ℃"
    val soilHumi: String
        get() = if (v05 > 32000) {
            "~"
        } else "$v05"
    //风速 m/s 换算为风力等级
    val windPow: String
        get() {
            // The bounds are checked in ascending order, so each branch only catches speeds at or
            // above the previous bound. For example, 4.0 m/s fails < 3.3 and passes < 5.4, giving
            // 3级. A speed of 50 or more falls through to "-".
            if (v04 < 0.2) {
                return "无风"
            } else if (v04 < 1.5) {
                return "1级"
            } else if (v04 < 3.3) {
                return "2级"
            } else if (v04 < 5.4) {
                return "3级"
            } else if (v04 < 7.9) {
                return "4级"
            } else if (v04 < 10.7) {
                return "5级"
            } else if (v04 < 13.8) {
                return "6级"
            } else if (v04 < 17.1) {
                return "7级"
            } else if (v04 < 20.7) {
                return "8级"
            } else if (v04 < 24.4) {
                return "9级"
            } else if (v04 < 28.4) {
                return "10级"
            } else if (v04 < 32.4) {
                return "11级"
            } else if (v04 < 50) {
                return "12级"
            }
            return "-"
        }

    val light: String
        get() = if (v07 > 32000) {
            "~"
        } else "$v07 "

    val rain: String
        get() = if (v08 > 32000) {
            "~"
        } else "$v08 mm"
}
