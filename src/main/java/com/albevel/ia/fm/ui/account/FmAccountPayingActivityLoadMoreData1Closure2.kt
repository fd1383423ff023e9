package com.albevel.ia.fm.ui.account

import com.android.volley.Response
import com.android.volley.VolleyError

internal object FmAccountPayingActivityLoadMoreData1Closure2 : Response.ErrorListener {
    override fun onErrorResponse(e: VolleyError?) {
        // errors while loading more are ignored
    }
}
