/*
 * Posts to Root.BASE_URI plus a path and hands the reply to the listener as a raw org.json
 * JSONObject without mapping it to a class. The four constructors differ only in whether they take
 * a JSONObject body, sent as its string form, and an error listener. Without an error listener,
 * null is passed to Volley.
 */
package com.albevel.ia.http

import com.android.volley.AuthFailureError
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.JsonRequest
import com.albevel.ia.app.Root
import org.json.JSONObject

class JsonPost : JsonRequest<JSONObject> {
    private val theHeaders by lazy {
        hashMapOf<String, String>(
            Pair("Accept", "application/json")
        )
    }

    constructor(url: String, listener: Response.Listener<JSONObject>) : super(
        Method.POST,
        Root.BASE_URI + url,
        null,
        listener,
        null
    )

    constructor(url: String, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) : super(
        Method.POST,
        Root.BASE_URI + url,
        null,
        listener,
        errorListener
    )

    constructor(url: String, data: JSONObject, listener: Response.Listener<JSONObject>) : super(
        Method.POST,
        Root.BASE_URI + url,
        data.toString(),
        listener,
        null
    )

    constructor(
        url: String,
        data: JSONObject,
        listener: Response.Listener<JSONObject>,
        errorListener: Response.ErrorListener
    ) : super(
        Method.POST,
        Root.BASE_URI + url,
        data.toString(),
        listener,
        errorListener
    )

    @Throws(AuthFailureError::class)
    override fun getHeaders(): MutableMap<String, String> {
        // Requires Root.user to be set; sid carries its session token.
        theHeaders["sid"] = Root.user!!.session
        return theHeaders
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<JSONObject> {
        return try {
            val json = String(
                response.data,
                Charsets.UTF_8
            )

            // JSONObject(json) throws on a body that is empty or not a JSON object, such as a
            // top-level array, and that surfaces as a ParseError.
            Response.success(
                JSONObject(json),
                HttpHeaderParser.parseCacheHeaders(response)
            )
        } catch (e: Exception) {
            Response.error(ParseError(e))
        }
    }
}
