/*
 * Shows the logged-in user's name and farm and offers password change and logout. The password
 * dialog's buttons are handed to separate listener classes, which share the dialog through an
 * AtomicReference so they can dismiss it. Logout removes the stored account and password, opens
 * the login screen and closes the main activity.
 */
package com.albevel.ia.fm.ui.mine

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.albevel.ia.R
import com.albevel.ia.app.LoginActivity
import com.albevel.ia.app.Root
import com.albevel.ia.fm.FmMainActivity

import java.util.concurrent.atomic.AtomicReference

// 我的页面
class FmMineFragment : Fragment(), View.OnClickListener {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_fm_mine, container, false)
        view.findViewById<TextView>(R.id.tv_name).text = Root.user.name
        view.findViewById<TextView>(R.id.tv_farm).text = Root.user.orgName
        view.findViewById<View>(R.id.tv_pswd).setOnClickListener(this)
        view.findViewById<View>(R.id.tv_logout).setOnClickListener(this)
        return view
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_pswd -> showPswd()
            R.id.tv_logout -> logout()
        }
    }

    fun showPswd() {
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_pswd, null)
        val oldPswd = dialogView.findViewById<EditText>(R.id.et_old_pswd)
        val newPswd = dialogView.findViewById<EditText>(R.id.et_new_pswd)
        val typePswd = dialogView.findViewById<EditText>(R.id.et_type_pswd)
        // Filled right after create, so the listeners built below and the later show call all see
        // the same dialog.
        val dialog = AtomicReference<AlertDialog?>()
        dialog.set(AlertDialog.Builder(context).setTitle("修改密码").setView(dialogView).create())
        dialogView.findViewById<View>(R.id.btn_ok)
            .setOnClickListener(PasswordChangeClickListener(this, dialogView, oldPswd, newPswd, typePswd, dialog))
        dialogView.findViewById<View>(R.id.btn_cancel).setOnClickListener(PasswordCancelClickListener(dialog))
        dialog.get()!!.show()
    }

    fun logout() {
        // Does nothing when the fragment is not attached to a context.
        val ctx = context ?: return
        // commit writes synchronously, so the credentials are removed before the login screen
        // starts.
        ctx.getSharedPreferences(Root.KEY_USER, Context.MODE_PRIVATE).edit().also {
            it.remove(Root.KEY_USER_ACCOUNT)
            it.remove(Root.KEY_USER_PASSWORD)
            it.commit()
        }
        // After login is started, the host is finished only when it is FmMainActivity, with
        // toExited set first.
        startActivity(Intent(ctx, LoginActivity::class.java))
        (activity as? FmMainActivity)?.run { toExited = true; finish() } // 退出登录后返回键不再回到主界面
    }
}
