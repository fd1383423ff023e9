/*
 * Volley error listener that handles every failed request only by calling Api.hideLoading.
 */
package com.albevel.ia.fm.ui.account

import com.android.volley.Response
import com.android.volley.VolleyError
import com.albevel.ia.app.Api

internal object AccountHideLoadingErrorListener : Response.ErrorListener {
    /**
     * The error, possibly null, is never read.
     */
    override fun onErrorResponse(e: VolleyError?) {
        Api.hideLoading()
    }
}
