package com.albevel.ia.fm.ui.mine

import com.android.volley.Response
import com.android.volley.VolleyError
import com.albevel.ia.app.Api

internal class FmMineFragmentShowPswdClosure1x2(private val closure: FmMineFragmentShowPswdClosure) :
    Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
        Api.error(closure.fragment.context ?: return, "无法联网")
    }
}
