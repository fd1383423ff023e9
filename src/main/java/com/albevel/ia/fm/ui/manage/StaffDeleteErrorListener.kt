/*
 * Shows a no-network error on the delete click listener's activity when the delete request fails.
 */
package com.albevel.ia.fm.ui.manage

import com.android.volley.Response
import com.android.volley.VolleyError
import com.albevel.ia.app.Api

internal class StaffDeleteErrorListener(private val clickListener: StaffDeleteClickListener) :
    Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
        Api.error(clickListener.activity, "无法联网")
    }
}
