package com.albevel.ia.fm.ui.manage

import com.android.volley.Response
import com.albevel.ia.app.Api
import com.albevel.ia.data.api.StringResult

internal class FmStaffActivityToDelClosure1x1(private val closure: FmStaffActivityToDelClosure) :
    Response.Listener<StringResult> {
    override fun onResponse(result: StringResult) {
        if (result.code < 0) {
            Api.error(closure.activity, result.msg ?: "删除出错")
        } else {
            Api.ok(closure.activity, "删除成功")
            closure.activity.toQuery()
        }
    }
}
