/*
 * Stateless singleton that hides the loading indicator when a staff query request fails.
 */
package com.albevel.ia.fm.ui.manage

import com.android.volley.Response
import com.android.volley.VolleyError
import com.albevel.ia.app.Api

object StaffQueryErrorListener : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError) {
        Api.hideLoading()
    }
}
