package com.albevel.ia.fm.ui.account

import com.android.volley.Response
import com.android.volley.VolleyError

internal object FmAccountActivityRefreshData0Closure2 : Response.ErrorListener {
    override fun onErrorResponse(e: VolleyError) {
    }
}
