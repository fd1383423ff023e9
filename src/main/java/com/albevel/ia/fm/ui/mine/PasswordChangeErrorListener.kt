/*
 * Shows a no-network error for a failed password request, or does nothing when the fragment has no
 * context.
 */
package com.albevel.ia.fm.ui.mine

import com.android.volley.Response
import com.android.volley.VolleyError
import com.albevel.ia.app.Api

internal class PasswordChangeErrorListener(private val clickListener: PasswordChangeClickListener) :
    Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
        Api.error(clickListener.fragment.context ?: return, "无法联网")
    }
}
