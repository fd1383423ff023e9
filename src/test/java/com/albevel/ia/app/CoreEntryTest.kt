package com.albevel.ia.app

import android.app.Activity
import android.content.Context
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.albevel.ia.Harness
import com.albevel.ia.R
import com.albevel.ia.fm.FmMainActivity
import com.albevel.ia.gov.GovMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URL

/* E2 协议对话框、E3 服务地址、E4 登录出错、E8 政府用户 */
class CoreEntryTest : Harness() {
    private fun toLogin(): LoginActivity {
        startSplash()
        var next: android.content.Intent? = null
        // The splash starts login after a delay; poll in 500 ms steps until an intent appears.
        waitFor { later(500); next = shadowOf(app).nextStartedActivity; next != null }
        return open(next!!)
    }

    private fun tapLogin(a: Activity, account: String, password: String) {
        type(a, R.id.username, account)
        type(a, R.id.password, password)
        a.findViewById<View>(R.id.login).performClick()
    }

    @Test
    fun consentLinksOpenPrivacyAndAgreementThenAgreeCloses() {
        toLogin()
        val unanswered = ShadowDialog.getLatestDialog()
        toLogin() // 未作答就关掉应用，再次启动：仍然询问
        val dlg = ShadowDialog.getLatestDialog()
        // Unanswered consent is asked again on a new dialog instance.
        assertNotSame(unanswered, dlg)
        assertTrue(dlg.isShowing)
        val content = dlg.findViewById<TextView>(R.id.tv_dialog_central_content)
        val text = content.text as Spanned
        // Finds the clickable span covering exactly the title; first() throws if there is none.
        fun link(title: String) = text.getSpans(0, text.length, ClickableSpan::class.java)
            .first { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) == title }
        for ((title, web) in listOf("《隐私政策》" to R.id.wv_privacy, "《用户协议》" to R.id.wv_user_agreement)) {
            link(title).onClick(content)
            val url = shadowOf(open<Activity>(nextIntent()!!).findViewById<WebView>(web)).lastLoadedUrl
            assertTrue(url, url.startsWith("http://127.0.0.1:8090/"))
            // The loaded page must contain the title without its brackets.
            assertTrue(URL(url).readText().contains(title.trim('《', '》')))
        }
        dlg.findViewById<View>(R.id.tv_agree).performClick()
        assertFalse(dlg.isShowing)
        toLogin() // 同意后再启动：不再询问
        // After agreeing no new dialog is made, so the latest is still this one.
        assertSame(dlg, ShadowDialog.getLatestDialog())
    }

    @Test
    fun logoLongPressSavesServerAddressUsedByNextRequest() {
        val login = toLogin()
        agree()
        login.findViewById<View>(R.id.iv_logo).performLongClick()
        val pw = shadowOf(app).latestPopupWindow
        assertTrue(pw.isShowing)
        // A blank host is refused with a message and the popup stays open.
        pw.contentView.findViewById<EditText>(R.id.et_host).setText(" ")
        pw.contentView.findViewById<View>(R.id.btn_save).performClick()
        assertEquals("请输入有效的服务地址", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        pw.contentView.findViewById<EditText>(R.id.et_host).setText("localhost")
        pw.contentView.findViewById<View>(R.id.btn_save).performClick()
        assertFalse(pw.isShowing)
        // Saved under preferences "BGN_HOST", key "ip".
        assertEquals("localhost", app.getSharedPreferences("BGN_HOST", Context.MODE_PRIVATE).getString("ip", ""))
        tapLogin(login, "farmer", "123456")
        assertTrue(follow() is FmMainActivity)
        // The base URI is built from the saved host with port 8090 and "/api".
        assertEquals("http://localhost:8090/api", Root.BASE_URI)
    }

    @Test
    fun loginErrorsAreToasted() {
        val login = toLogin()
        agree()
        login.findViewById<View>(R.id.login).performClick()
        assertEquals("请输入帐号和密码", ShadowToast.getTextOfLatestToast())
        tapLogin(login, "farmer", "654321")
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "登录失败：帐号或密码错误" })
        // An address with no listener makes the request fail at network level rather than with a
        // server answer.
        Root.updateHost(login, "127.0.0.2") // 没有服务在听的地址
        tapLogin(login, "farmer", "123456")
        assertTrue(waitFor { !ShadowToast.getTextOfLatestToast().startsWith("登录失败") })
        // The failed attempt leaves the user offline.
        assertFalse(Root.user.isOnline())
    }

    @Test
    fun govUserReachesGovMainAndLogsOut() {
        val gov = login("gov", "123456")
        assertTrue(gov is GovMainActivity)
        assertTrue(texts(gov.window.decorView).contains("退出登录"))
        gov.findViewById<View>(R.id.btn_logout).performClick()
        assertEquals(LoginActivity::class.java.name, nextIntent()!!.component!!.className)
        assertTrue(gov.isFinishing) // 返回键不再回到已退出的主界面
        // The account is cleared so the next start does not log in automatically.
        assertEquals("", app.getSharedPreferences("USER_INFO", Context.MODE_PRIVATE).getString("account", ""))
    }
}
