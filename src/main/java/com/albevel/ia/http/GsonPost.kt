/*
 * Sends a Volley POST to Root.BASE_URI plus a relative path, optionally with a JSON string body,
 * and turns the UTF-8 reply into an instance of the given class with Gson. The constructors differ
 * only in the body form, and each stores the class token for parsing. The parsed object goes to
 * the listener, or a ParseError goes to the error listener.
 */
package com.albevel.ia.http

import com.android.volley.AuthFailureError
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.JsonRequest
import com.google.gson.Gson
import com.albevel.ia.app.Root
import org.json.JSONObject

class GsonPost<T> : JsonRequest<T> {
    /**
     * Built on first use and reused for every getHeaders call on this request; sid is overwritten
     * each time.
     */
    private val theHeaders by lazy {
        hashMapOf<String, String>(
            Pair("Accept", "application/json")
        )
    }
    private val clazz: Class<T>

    constructor(url: String, clazz: Class<T>, listener: Response.Listener<T>, errorListener: Response.ErrorListener) : super(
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
        listener: Response.Listener<T>,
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
        listener: Response.Listener<T>,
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
        // Requires Root.user to be set; the session token travels as the sid header.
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
            // Any failure becomes a ParseError for the error listener, such as a null response or
            // a body that isn't JSON matching clazz.
            Response.error(ParseError(e))
        }
    }

}
