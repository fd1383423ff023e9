/*
 * Supplies a Volley error listener that discards every failed request's error without any action.
 */
package com.albevel.ia.fm.ui.account

import com.android.volley.Response
import com.android.volley.VolleyError

internal object AccountIgnoreErrorListener:Response.ErrorListener{
    override fun onErrorResponse(error: VolleyError?) {
        // errors are ignored
    }
}
