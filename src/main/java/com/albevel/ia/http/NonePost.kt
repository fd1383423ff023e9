/*
 * Posts to the given url exactly as passed, without the Root.BASE_URI prefix used by the sibling
 * requests, and defines no body of its own. It then parses the UTF-8 reply into clazz with Gson.
 * Being a plain Request rather than a JsonRequest, it delivers results itself through
 * deliverResponse.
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

class NonePost<T> : Request<T> {
    private val theHeaders by lazy {
        hashMapOf<String, String>(
            Pair("Accept", "application/json")
        )
    }
    private val clazz: Class<T>
    private val mListener: Response.Listener<T>?
    private val mLock = Any()
    constructor(url: String, clazz: Class<T>, mListener: Response.Listener<T>, errorListener: Response.ErrorListener) : super(
        Method.POST,
        url, errorListener
    ) {
        this.clazz=clazz
        this.mListener=mListener
    }

    @Throws(AuthFailureError::class)
    override fun getHeaders(): MutableMap<String, String> {
        // Requires Root.user to be set.
        theHeaders["sid"] = Root.user!!.session
        return theHeaders
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<T> {
        return try {
            val json = String(
                response.data,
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

    /**
     * The listener is read under mLock and called outside it, so the callback never runs while the
     * lock is held.
     */
    override fun deliverResponse(response: T) {
        var listener: Response.Listener<T>?
        synchronized(mLock) { listener = mListener }
        listener?.onResponse(response)
    }
}
