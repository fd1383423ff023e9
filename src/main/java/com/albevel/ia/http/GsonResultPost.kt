/*
 * Posts to Root.BASE_URI plus a path and unwraps the reply envelope described below into a
 * BeanResult, reading its data part with Gson as the given class. Headers carry sid only when a
 * user is signed in. Parsing keeps format failures apart. A reply that is not a JSON object with
 * an integer code fails as ParseError, while a bad data part still succeeds with code -1.
 */
package com.albevel.ia.http

import com.android.volley.AuthFailureError
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.JsonRequest
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.albevel.ia.app.Root
import com.albevel.ia.data.api.BeanResult
import org.json.JSONObject

/**
 * POST响应结果做了BeanResult标准处理
 * {
 *  code:0,
 *  msg:"Error",
 *  data:{User}或者[{User1},{User2}]
 * }
 */
class GsonResultPost<T> : JsonRequest<BeanResult<T>> {
    private val theHeaders by lazy {
        hashMapOf<String, String>(
            Pair("Accept", "application/json")
        )
    }
    private var clazz: Class<T>

    constructor(
        url: String,
        clazz: Class<T>,
        listener: Response.Listener<BeanResult<T>>,
        errorListener: Response.ErrorListener
    ) : super(
        Method.POST,
        Root.BASE_URI + url,
        null,
        listener,
        errorListener
    ) {
        this.clazz = clazz
    }

    constructor(
        url: String,
        clazz: Class<T>,
        data: String,
        listener: Response.Listener<BeanResult<T>>,
        errorListener: Response.ErrorListener
    ) : super(
        Method.POST,
        Root.BASE_URI + url,
        data,
        listener,
        errorListener
    ) {
        this.clazz = clazz
    }

    constructor(
        url: String,
        clazz: Class<T>,
        data: JSONObject,
        listener: Response.Listener<BeanResult<T>>,
        errorListener: Response.ErrorListener
    ) : super(
        Method.POST,
        Root.BASE_URI + url,
        data.toString(),
        listener,
        errorListener
    ) {
        this.clazz = clazz
    }

    @Throws(AuthFailureError::class)
    override fun getHeaders(): MutableMap<String, String> {
        // Unlike the sibling requests, a missing user just leaves sid out instead of failing.
        if (Root.user != null) {
            theHeaders["sid"] = Root.user!!.session
        }
        return theHeaders
    }

    override fun parseNetworkResponse(response: NetworkResponse?): Response<BeanResult<T>> {
        return try {
            val strJson = String(
                response!!.data,
                Charsets.UTF_8
            )
            val obj: JsonObject = JsonParser.parseString(strJson).asJsonObject
            val result = BeanResult<T>()
            // code is mandatory: if it is missing, get returns null and the resulting exception
            // becomes a ParseError below.
            result.code = obj.get("code").asInt
            if (obj.has("msg")) {
                result.msg = obj.get("msg").asString
            }
            // Example: {"code":0,"data":{...}} fills code 0 and data, and {"code":3} leaves msg
            // and data unset. A data part of the wrong shape yields code -1 with the exception
            // text in msg, still delivered as a success.
            try {
                if (obj.has("data")) {
                    result.data = Gson().fromJson(obj.get("data"), clazz)
                }
            } catch (e: Exception) {
                result.code = -1
                result.msg = "数据JSON解析出错：${e.message}"
            }

            Response.success(
                result,
                HttpHeaderParser.parseCacheHeaders(response)
            )
        } catch (e: Exception) {
            Response.error(ParseError(e))
        }
    }

}
