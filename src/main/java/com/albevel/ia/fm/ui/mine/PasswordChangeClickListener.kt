/*
 * Checks the three password fields of a change-password dialog. If they pass, it posts the old
 * password and the whitespace-stripped new password to /pswd. The response and error listeners are
 * built from this listener, and the response listener also gets the stripped value.
 */
package com.albevel.ia.fm.ui.mine

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import com.albevel.ia.app.Root
import com.albevel.ia.data.api.StringResult
import com.albevel.ia.http.GsonPost
import com.albevel.ia.util.KeyboardUtils
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

internal class PasswordChangeClickListener constructor(
    val fragment: FmMineFragment,
    private val dialogView: View,
    private val oldPswd: EditText,
    private val newPswd: EditText,
    private val typePswd: EditText,
    val dialog: AtomicReference<AlertDialog?>
) : View.OnClickListener
{
    override fun onClick(view: View?)
    {
        KeyboardUtils.hideKeyboard(dialogView)

        // The checks run in order and each one returns before any request, so only the first
        // failing field shows an error.
        if (oldPswd.text.isBlank())
        {
            oldPswd.error = "原密码不能为空"
            return
        }

        if (newPswd.text.isBlank())
        {
            newPswd.error = "新密码不能为空"
            return
        }

        if (newPswd.text.toString() != typePswd.text.toString())
        {
            typePswd.error = "两次输入的密码不一致"
            return
        }

        // Whitespace is stripped after the match check, so "a b" typed twice passes and is sent as
        // "ab".
        val encodedPswd = AtomicReference<String?>(newPswd.text.replace("\\s+".toRegex(), ""))

        //发起修改密码请求
        val body = JSONObject()
        body.put("value", oldPswd.text)
        body.put("test_outcome", encodedPswd.get())

        Root.http(GsonPost(
            "/pswd",
            StringResult::class.java,
            body,
            PasswordChangeResponseListener(this, encodedPswd),
            PasswordChangeErrorListener(this)
        ))
    }
}
