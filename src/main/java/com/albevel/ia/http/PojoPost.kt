/*
 * Posts any object to Root.BASE_URI plus a path, serialized with Gson as a UTF-8 JSON body, and
 * parses the reply into clazz with Gson. Serialization happens in getBody when Volley sends the
 * request, so data's state at that moment is what goes out. cancel and deliverResponse share the
 * listener under mLock.
 */
package com.albevel.ia.http

import com.android.volley.AuthFailureError
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.Gson
import com.albevel.ia.app.Root
import java.nio.charset.Charset

class PojoPost<T> : Request<T> {
    companion object {
        // 声明数据编码
        const val PROTOCOL_CHARSET = "utf-8"

        // 改变默认的 Content-Type
        const val PROTOCOL_CONTENT_TYPE = "application/json; charset=$PROTOCOL_CHARSET"
    }
    private val theHeaders by lazy {
        hashMapOf<String, String>(
                Pair("Accept", "application/json")
        )
    }
    private var clazz: Class<T>
    private var data: Any
    private val mLock = Any()
    private var mListener: Response.Listener<T>?
    constructor(url: String, clazz: Class<T>,data: Any, listener: Response.Listener<T>, errorListener: Response.ErrorListener) : super(
        Method.POST,
        Root.BASE_URI + url, errorListener
    ) {
        this.clazz=clazz
        this.data=data
        this.mListener=listener
    }

    @Throws(AuthFailureError::class)
    override fun getHeaders(): MutableMap<String, String> {
        // Requires Root.user to be set.
        theHeaders["sid"] = Root.user!!.session
        return theHeaders
    }

    override fun parseNetworkResponse(response: NetworkResponse?): Response<T> {
        return try {
            val json = String(
                response!!.data,
                Charsets.UTF_8
            )

            Response.success(
                Gson().fromJson(json, clazz),
                HttpHeaderParser.parseCacheHeaders(response)
            )
        } catch (e: Exception) {
            Response.error(ParseError(e))
        }
    }

    override fun deliverResponse(response: T) {
        var listener: Response.Listener<T>?
        synchronized(mLock) { listener = mListener }
        listener?.onResponse(response)
    }

    override fun cancel() {
        super.cancel()
        // Clearing the listener under the lock means a reply that finishes after cancel finds null
        // in deliverResponse and is dropped.
        synchronized(mLock) { mListener = null }
    }

    override fun getBody(): ByteArray {
        val json = Gson().toJson(data)
        return json.toByteArray(Charset.forName(PROTOCOL_CHARSET))
    }

    /**
     * Matches the charset getBody uses, so the server decodes the bytes as UTF-8.
     */
    override fun getBodyContentType(): String {
        return PROTOCOL_CONTENT_TYPE
    }
}
