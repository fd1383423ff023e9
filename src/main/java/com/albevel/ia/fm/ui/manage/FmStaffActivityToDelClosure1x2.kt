package com.albevel.ia.fm.ui.manage

import com.android.volley.Response
import com.android.volley.VolleyError
import com.albevel.ia.app.Api

internal class FmStaffActivityToDelClosure1x2(private val closure: FmStaffActivityToDelClosure) :
    Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
        Api.error(closure.activity, "无法联网")
    }
}
