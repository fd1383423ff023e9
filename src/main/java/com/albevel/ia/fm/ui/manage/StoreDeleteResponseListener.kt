/*
 * Handles the Ware delete reply: it reports an error, or confirms success and reloads the store
 * list.
 */
package com.albevel.ia.fm.ui.manage

import com.android.volley.Response
import com.albevel.ia.app.Api
import com.albevel.ia.data.api.StringResult

class StoreDeleteResponseListener(
    private val clickListener: StoreDeleteClickListener
) : Response.Listener<StringResult> {

    override fun onResponse(result: StringResult) {
        // A negative code means the server refused the delete; its msg is shown, or a fixed
        // message if msg is null.
        if (result.code < 0) {
            Api.error(clickListener.activity, result.msg ?: "删除出错")
        } else {
            Api.ok(clickListener.activity)
            // re-load data
            clickListener.activity.loadData()
        }
    }
}
