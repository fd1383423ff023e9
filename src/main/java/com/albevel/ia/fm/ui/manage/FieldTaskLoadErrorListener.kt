/*
 * A singleton Volley error listener whose handler takes no action on any error.
 */
package com.albevel.ia.fm.ui.manage

import com.android.volley.Response
import com.android.volley.VolleyError

internal object FieldTaskLoadErrorListener : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {}
}
