/*
 * Handles the password change reply. A negative code shows the server message. Otherwise the
 * dialog is closed, success is shown, and the encoded password held in encodedPswd replaces the
 * stored one.
 */
package com.albevel.ia.fm.ui.mine

import android.content.Context

import com.android.volley.Response
import com.albevel.ia.app.Api
import com.albevel.ia.app.Root
import com.albevel.ia.data.api.StringResult

import java.util.concurrent.atomic.AtomicReference

internal class PasswordChangeResponseListener(
    private val clickListener: PasswordChangeClickListener,
    private val encodedPswd: AtomicReference<String?>
) : Response.Listener<StringResult> {
    override fun onResponse(result: StringResult) {
        val ctx = clickListener.fragment.context ?: return
        if (result.code < 0) {
            Api.error(ctx, result.msg ?: "修改密码出错")
        } else {
            clickListener.dialog.get()?.dismiss()
            Api.ok(ctx, "密码修改成功")
            ctx.getSharedPreferences(Root.KEY_USER, Context.MODE_PRIVATE).edit()
                .putString(Root.KEY_USER_PASSWORD, encodedPswd.get()).commit()
        }
    }
}
