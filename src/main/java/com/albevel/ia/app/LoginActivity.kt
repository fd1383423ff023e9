/*
 * Login screen. On first launch it shows a privacy dialog that cannot be dismissed, and it stores
 * consent in the "FirstRun" preferences only when the user taps agree. The login button posts
 * account and password as JSON to "/login" through Root.http. A successful result saves the
 * credentials to "USER_INFO", passes the User to Root.loginSuccess and closes the screen. A long
 * press on the logo opens a full-screen popup, built once in onCreate, where the server address is
 * edited and saved through Root.updateHost.
 */
package com.albevel.ia.app

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Response
import com.android.volley.VolleyError
import com.albevel.ia.R
import com.albevel.ia.comp.listener.VarKeyListener
import com.albevel.ia.data.api.BeanResult
import com.albevel.ia.data.model.User
import com.albevel.ia.http.GsonResultPost
import com.albevel.ia.util.KeyboardUtils

import org.json.JSONObject

import kotlin.system.exitProcess

class LoginActivity : AppCompatActivity(), View.OnClickListener, View.OnLongClickListener {

    private lateinit var txtUsername: EditText
    private lateinit var txtPassword: EditText
    private lateinit var tvHead: TextView
    private lateinit var llLogo: LinearLayout
    /**
     * hostView, hostPw and et_host are created only in onCreate, so onClick and onLongClick depend
     * on onCreate having run first.
     */
    private lateinit var hostView: View
    private lateinit var hostPw: PopupWindow
    private lateinit var et_host: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // "First" defaults to true, so the dialog appears on a fresh install and again after the
        // cancel button has cleared this store.
        val shareds = getSharedPreferences("FirstRun", Context.MODE_PRIVATE)
        if (shareds.getBoolean("First", true)) {
            //first run operation（同意后才记下，未作答就关掉应用时下次仍询问）
            startDialog(shareds)
        }

        // A tap on an empty part of the content root hides the soft keyboard.
        window.decorView.findViewById<View>(android.R.id.content).setOnClickListener {
            KeyboardUtils.hideKeyboard(it)
        }

        tvHead = findViewById(R.id.tv_head)
        llLogo = findViewById(R.id.ll_logo)
        txtUsername = findViewById(R.id.username)
        txtUsername.keyListener = VarKeyListener()
        txtPassword = findViewById(R.id.password)

        findViewById<Button>(R.id.login).setOnClickListener(this)

        findViewById<ImageView>(R.id.iv_logo).isLongClickable = true
        findViewById<ImageView>(R.id.iv_logo).setOnLongClickListener(this)

        // The layout is inflated with no parent, so the popup's size comes only from the
        // MATCH_PARENT values passed to the PopupWindow.
        hostView = layoutInflater.inflate(R.layout.pw_host_settings, null)
        hostPw = PopupWindow(hostView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        // A focusable popup receives key input, which et_host needs in order to be edited.
        hostPw.isFocusable = true

        et_host = hostView.findViewById(R.id.et_host)
        // The field is filled from Root.IP only once, so reopening the popup shows whatever was
        // last typed rather than a fresh value.
        et_host.setText(Root.IP)
        hostView.findViewById<View>(R.id.iv_close).setOnClickListener(this)
        hostView.findViewById<View>(R.id.btn_save).setOnClickListener(this)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.login -> {
                login()
                // login() only queues the request, so the keyboard hides right away without
                // waiting for the response.
                KeyboardUtils.hideKeyboard(window.decorView)
            }

            R.id.iv_close -> {
                hostPw.dismiss()
            }

            R.id.btn_save -> {
                // The blank check runs on the raw text, but the trimmed text is what gets saved;
                // for example "  host:8080 " is stored as "host:8080".
                if (et_host.text.isNotBlank()) {
                    Root.updateHost(this, et_host.text.trim().toString())
                    hostPw.dismiss()
                } else {
                    Api.alert(this, "请输入有效的服务地址")
                }
            }
        }
    }

    override fun onLongClick(p0: View): Boolean {
        when (p0.id) {
            R.id.iv_logo -> {
                hostPw.showAtLocation(window.decorView, Gravity.CENTER, 0, 0)
            }
        }
        // Returning true consumes the long press, so no ordinary click follows it.
        return true
    }

    private fun login() {
        val username = txtUsername.text.toString()
        val password = txtPassword.text.toString()
        // Fields that contain only whitespace are rejected with a toast, but valid values are sent
        // untrimmed.
        if (username.isNotBlank() && password.isNotBlank()) {
            val params = JSONObject()
            params.put("account", username)
            params.put("password", password)
            Root.http(GsonResultPost("/login", User::class.java, params, Response.Listener<BeanResult<User>> { res ->
                if (res.code >= 0 && res.data != null) {

                    // This branch runs only when code is non-negative and data is present; for
                    // example, code 0 with null data shows the failure toast instead. commit
                    // writes synchronously, so the values are stored before loginSuccess runs.
                    val shared = getSharedPreferences("USER_INFO", Context.MODE_PRIVATE)
                    val editor = shared.edit()
                    editor.putString("account", username)
                    editor.putString("password", password)
                    editor.commit()

                    // data was checked for null above. finish removes the login screen from the
                    // back stack.
                    Root.loginSuccess(this@LoginActivity, res.data!!)
                    finish()
                } else {
                    // When msg is null, the toast shows the failure prefix with an empty reason.
                    Toast.makeText(this@LoginActivity, "登录失败：${res.msg ?: ""}", Toast.LENGTH_LONG).show()
                }
            }, Response.ErrorListener { e: VolleyError ->
                Toast.makeText(this@LoginActivity, e.message ?: "联网失败", Toast.LENGTH_LONG).show()
            }))

        } else {
            Toast.makeText(this, "请输入帐号和密码", Toast.LENGTH_LONG).show()
        }
    }

    private fun startDialog(shareds: SharedPreferences) {
        // The dialog is shown before its window content is replaced with the custom layout. Once
        // it is not cancelable, back and outside taps do nothing, so only the two buttons end it.
        val dialog = AlertDialog.Builder(this).create()
        dialog.show()
        dialog.setCancelable(false)
        val window = dialog.window
        if (window != null) {
            window.setContentView(R.layout.widget_user_dialog)
            window.setGravity(Gravity.CENTER)
            val content = window.findViewById<TextView>(R.id.tv_dialog_central_content)
            val tv_cancel = window.findViewById<TextView>(R.id.tv_cancel)
            val tv_agree = window.findViewById<TextView>(R.id.tv_agree)
            val str = SpannableStringBuilder()
            val content_str = "    感谢您对本公司的支持。本公司非常重视您的个人信息和隐私保护。为了更好地保障您的个人权益，在您使用我们的产品前，请务必阅读《隐私政策》和《用户协议》内的所有条款。如您对以上协议有任何疑问，可通过人工客服或发邮件至privacy@company.example与我们联系。" +
                    "         您点击“同意并继续”的行为即表示您已阅读完毕并同意以上协议的全部内容。如您同意以上协议内容，请点击“同意”，开始使用我们的产品和服务!"
            str.append(content_str)
            // The first and last "《" mark the two titles. The span length of 6 covers the brackets
            // plus four characters, for example "《隐私政策》".
            val privacy_index = content_str.indexOf("《")
            val userAgrement_index = content_str.lastIndexOf("《")
            //设置部分文字点击事件
            val clickableSpan = object : ClickableSpan() {

                override fun onClick(widget: View) {
                    val intent = Intent(this@LoginActivity, PrivacyActivity::class.java)
                    startActivity(intent)
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false//去除超链接的下划线
                }
            }
            str.setSpan(clickableSpan, privacy_index, privacy_index + 6, 0)
            val clickableSpan1 = object : ClickableSpan() {

                override fun onClick(widget: View) {
                    val intent = Intent(this@LoginActivity, UserAgreement::class.java)
                    startActivity(intent)
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false//去除超链接的下划线
                }
            }
            str.setSpan(clickableSpan1, userAgrement_index, userAgrement_index + 6, 0)
            //设置部分文字的点击事件也需要添加这句，否则不响应点击事件
            content.movementMethod = LinkMovementMethod.getInstance()
            // The SPANNABLE buffer type keeps the clickable spans in the text.
            content.setText(str, TextView.BufferType.SPANNABLE)
            //用户不同意政策，退出软件
            tv_cancel.setOnClickListener {
                // Clearing the store removes any "First" entry, so the dialog is asked again on
                // the next launch. exitProcess then ends the whole process.
                shareds.edit().clear().apply()
                exitProcess(0)
            }
            //用户同意条款，记下已同意，关闭当前界面弹窗
            tv_agree.setOnClickListener {
                // apply writes in the background. The dialog is dismissed only on this path.
                val editor = shareds.edit()
                editor.putBoolean("First",false)
                editor.apply()
                dialog.dismiss()
            }
        }
    }
}
