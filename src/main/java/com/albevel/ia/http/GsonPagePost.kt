/*
 * Posts a paging query to a path under Root.BASE_URI and turns a JSON reply of code, msg, total
 * and a rows array into a PageR whose rows are built from the given class with Gson. It extends
 * Request directly, so it supplies the JSON body and content type itself. It guards the success
 * listener with a lock so that cancel can clear it and stop later delivery.
 */
package com.albevel.ia.http

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.albevel.ia.app.Root
import com.albevel.ia.data.api.PageQ
import com.albevel.ia.data.api.PageR

import java.nio.charset.Charset

/**
 * 返回分页列表数据的 数据行
 */
class GsonPagePost<T>: Request<PageR<T>> {
    companion object {
        const val PROTOCOL_CHARSET = "utf-8"
        const val PROTOCOL_CONTENT_TYPE = "application/json; charset=$PROTOCOL_CHARSET"
    }
    private val theHeaders:HashMap<String, String> by lazy { hashMapOf("Accept" to "application/json") }

    private val mLock = Any()
    private var clazz: Class<T>
    //取消请求后置空，不再回调
    private var mListener:Response.Listener<PageR<T>>?
    //请求体
    private var data:ByteArray?

    constructor(url:String, clazz:Class<T>, listener: Response.Listener<PageR<T>>, errorListener: Response.ErrorListener)
            : super(Method.POST, Root.BASE_URI + url, errorListener) {
        this.clazz = clazz
        mListener = listener
        // Without a PageQ, the body asks for the first 100 rows: offset 0, limit 100.
        data = "{\"offset\":0,\"limit\":100}".toByteArray(Charset.forName(PROTOCOL_CHARSET))
    }
    constructor(url:String, clazz:Class<T>, q: PageQ, listener: Response.Listener<PageR<T>>, errorListener: Response.ErrorListener)
            : super(Method.POST, Root.BASE_URI + url, errorListener) {
        this.clazz = clazz
        mListener = listener
        // The PageQ is serialized by its Gson field names, so its fields become the JSON keys sent
        // in the body.
        data = Gson().toJson(q).toByteArray(Charset.forName(PROTOCOL_CHARSET))
    }

    override fun getHeaders(): Map<String, String> {
        theHeaders["sid"] = Root.user.session
        return theHeaders
    }

    /**
     * The listener is copied under the lock and called outside it. A cancel on another thread
     * either happens before the copy and suppresses the call, or happens after it and does not
     * block it.
     */
    override fun deliverResponse(response: PageR<T>) {
        var listener: Response.Listener<PageR<T>>?
        //请求已取消时监听器为空，不回调
        synchronized(mLock) {
            listener = mListener
        }

        if (listener != null) {
            listener!!.onResponse(response)
        }
    }

    //取消后置空监听器，避免回调已销毁的页面
    override fun cancel() {
        super.cancel()
        synchronized(mLock) { mListener = null }
    }

    override fun getBody(): ByteArray? {
        return data
    }

    override fun getBodyContentType(): String {
        return PROTOCOL_CONTENT_TYPE
    }

    override fun parseNetworkResponse(response: NetworkResponse?): Response<PageR<T>> {
        try {
            // 将返回的JSONObject对象的数据按照UTF-8处理
            val jsonString  = String(response!!.data, charset("UTF-8"))
            val jsonOBJ:JsonObject = JsonParser.parseString(jsonString).asJsonObject

            //接口訪問結果
            val r = PageR<T>()
            // Unlike the list request, every key is optional here; a missing one leaves PageR's
            // own default in place.
            if(jsonOBJ.has("code"))
                r.code = jsonOBJ.get("code").asInt
            if(jsonOBJ.has("msg"))
                r.msg = jsonOBJ.get("msg").asString
            if(jsonOBJ.has("total"))
                r.total = jsonOBJ.get("total").asInt
            if(jsonOBJ.has("rows")) {
                //实体数据
                r.rows = arrayListOf()
                val dataArr: JsonArray = jsonOBJ.getAsJsonArray("rows")
                val gson = Gson()
                // 循环遍历数据并转成对象添加到重新构造新的LIST
                //如果解析错误就返回错误码
                try {
                    for (jsonRow in dataArr) {
                        r.rows!!.add(gson.fromJson(jsonRow, clazz))
                    }
                } catch (e: Exception) {
                    // A failed row ends parsing with the rows read so far kept, code -1 and the
                    // message, and the reply is still delivered as a success.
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
