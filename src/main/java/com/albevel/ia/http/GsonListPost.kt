/*
 * Posts a request to a path under Root.BASE_URI and turns a JSON reply of code, msg and a data
 * array into a ListResult whose rows are built from the given class with Gson. The three
 * constructors differ only in the body: none, a raw string, or a JSONObject's text. Every request
 * carries the session id from Root.user in its sid header.
 */
package com.albevel.ia.http

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.JsonRequest
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.albevel.ia.app.Root
import com.albevel.ia.data.api.ListResult

import org.json.JSONObject

/**
 * 返回列表数据的 数据行
 */
class GsonListPost<T>: JsonRequest<ListResult<T>> {
    /**
     * Built once per request and refilled by getHeaders, so repeated calls reuse the same map.
     */
    private val theHeaders:HashMap<String, String> by lazy {
        hashMapOf("Accept" to "application/json") }

    private var clazz: Class<T>

    constructor(url:String, clazz:Class<T>, listener: Response.Listener<ListResult<T>>, errorListener: Response.ErrorListener)
            : super(Method.POST, Root.BASE_URI + url, null, listener, errorListener) {
        this.clazz = clazz
    }
    constructor(url:String, clazz:Class<T>, data:String, listener: Response.Listener<ListResult<T>>, errorListener: Response.ErrorListener)
            : super(Method.POST, Root.BASE_URI + url, data, listener, errorListener) {
        this.clazz = clazz
    }
    constructor(url:String, clazz:Class<T>, data:JSONObject, listener: Response.Listener<ListResult<T>>, errorListener: Response.ErrorListener)
            : super(Method.POST, Root.BASE_URI + url, data.toString(), listener, errorListener) {
        this.clazz = clazz
    }

    override fun getHeaders(): MutableMap<String, String> {
        theHeaders["sid"] = Root.user.session
        return theHeaders
    }

    override fun parseNetworkResponse(response: NetworkResponse?): Response<ListResult<T>> {
        try {
            // 将返回的JSONObject对象的数据按照UTF-8处理
            val jsonString  = String(response!!.data, charset("UTF-8"))
            val jsonOBJ:JsonObject = JsonParser.parseString(jsonString).asJsonObject

            //接口訪問結果
            val r = ListResult<T>()
            // code is required: if it is absent, get returns null, the call throws, and the outer
            // catch turns the reply into a ParseError.
            r.code = jsonOBJ.get("code").asInt
            if(jsonOBJ.has("msg"))
                r.msg = jsonOBJ.get("msg").asString
            if(jsonOBJ.has("data")) {
                //实体数据
                r.data = arrayListOf()
                // If data is present but is not an array, this throws and the whole reply becomes
                // a ParseError instead of a result.
                val dataArr: JsonArray = jsonOBJ.getAsJsonArray("data")
                val gson = Gson()
                // 循环遍历数据并转成对象添加到重新构造新的LIST
                //如果解析错误就返回错误码
                try {
                    for (jsonRow in dataArr) {
                        r.data!!.add(gson.fromJson(jsonRow, clazz))
                    }
                } catch (e: Exception) {
                    // A bad row stops the loop. Rows parsed before it stay in data, and the result
                    // is still delivered as a success with code -1.
                    r.code = -1
                    r.msg = "数据JSON解析出错：${e.message}"
                }
            }
            val entry = HttpHeaderParser.parseCacheHeaders(response)
            return Response.success(r, entry)
        } catch (e: Exception) {
            return Response.error(ParseError(e));
        }
    }
}
