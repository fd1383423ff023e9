/*
 * Stateless singleton that clears the loading indicator when a Ware delete request fails.
 */
package com.albevel.ia.fm.ui.manage

import com.albevel.ia.app.Api
import com.android.volley.Response
import com.android.volley.VolleyError

object StoreDeleteErrorListener : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError) {
        Api.hideLoading()
    }
}
