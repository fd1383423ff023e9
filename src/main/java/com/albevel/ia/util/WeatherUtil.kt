/*
 * Runs blocking weather lookups. getNow and getForecast each call fetch, which reads a base URI
 * from the application's manifest meta-data, sends one HTTP GET and returns the first element of
 * the response's top-level array only when its status is ok. The public methods bind that element
 * with Gson and catch and log every exception. Callers get an object rather than an exception and
 * must detect failure from its empty fields.
 */
package com.albevel.ia.util

import android.content.pm.PackageManager
import android.util.Log

import com.albevel.ia.app.Root
import com.albevel.ia.vo.Forecast
import com.albevel.ia.vo.ForecastItem
import com.albevel.ia.vo.Weather
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/* 天气查询 (阻塞, 在调用线程上): GET {WEATHER_URI}/now?location=L 与 {WEATHER_URI}/forecast?location=L (L 按调用方给出, URL 编码), 应答为和风天气 s6 格式 {"HeWeather6":[{"status":"ok","basic":{"parent_city"},"update":{"loc"},"now":{cond_code,tmp,wind_dir,wind_sc,hum,pcpn}, "daily_forecast":[{date,cond_code_d,tmp_min,tmp_max,wind_sc,pcpn}]}]}; 出错时返回空对象 */
object WeatherUtil {

    fun getNow(location: String): Weather {
        val weather = Weather()
        try {
            // A null from fetch (no meta-data, a non-200 code or a status other than ok) returns
            // the fresh empty Weather.
            val hw = fetch("now", location) ?: return weather
            val now = hw.getAsJsonObject("now") ?: return weather
            // Gson maps now's fields by name onto Weather; parent_city and date are not inside
            // now, so they are filled afterwards from basic and update.
            val w = Gson().fromJson(now, Weather::class.java)
            w.parent_city = hw.getAsJsonObject("basic")?.get("parent_city")?.asString
            w.date = hw.getAsJsonObject("update")?.get("loc")?.asString
            return w
        } catch (e: Exception) {
            Log.e("WEATHER", "实况天气查询出错", e)
        }
        return weather
    }

    fun getForecast(location: String): Forecast {
        val forecast = Forecast()
        try {
            val hw = fetch("forecast", location) ?: return forecast
            val arr = hw.getAsJsonArray("daily_forecast") ?: return forecast
            val gson = Gson()
            // items is assigned only after every entry is bound, so a missing array or an
            // exception partway through leaves the empty list.
            forecast.items = arr.map { gson.fromJson(it, ForecastItem::class.java) }
        } catch (e: Exception) {
            Log.e("WEATHER", "天气预报查询出错", e)
        }
        return forecast
    }

    private fun fetch(type: String, location: String): JsonObject? {
        val ai = Root.instance.packageManager.getApplicationInfo(Root.instance.packageName, PackageManager.GET_META_DATA)
        // With no meta-data bundle or no WEATHER_URI key, fetch returns null without any network
        // call.
        val base = ai.metaData?.getString("WEATHER_URI") ?: return null
        // Only location is URL-encoded, so "110.35,20.02" is sent as 110.35%2C20.02; type and base
        // are inserted as given.
        val conn = URL("$base/$type?location=" + URLEncoder.encode(location, "UTF-8")).openConnection() as HttpURLConnection
        // A silent server can block the calling thread for up to 5 s to connect and up to 5 s for
        // each read.
        conn.connectTimeout = 5000
        conn.readTimeout = 5000
        try {
            // Reading responseCode sends the request; any code other than 200 yields null.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return null
            val text = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            // Throws if the body is not an object, lacks the array or the array is empty; the
            // public callers catch this.
            val hw = JsonParser.parseString(text).asJsonObject.getAsJsonArray("HeWeather6")[0].asJsonObject
            return if (hw.get("status")?.asString == "ok") hw else null
        } finally {
            // Runs on every path out of the try, including early returns and exceptions; the
            // reader was already closed by use.
            conn.disconnect()
        }
    }
}
