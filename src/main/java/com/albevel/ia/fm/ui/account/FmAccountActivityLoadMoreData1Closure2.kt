package com.albevel.ia.fm.ui.account

import com.android.volley.Response
import com.android.volley.VolleyError

internal object FmAccountActivityLoadMoreData1Closure2 : Response.ErrorListener {
    override fun onErrorResponse(e: VolleyError) {
    }
}
