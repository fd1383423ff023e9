/*
 * Provides shared steps for ledger and record tests on top of Harness. A test logs in once through
 * fromHome, which caches the home screen and clicks an entry on it. It then seeds stub tables,
 * picks handlers in the user chooser, and finds or clicks rows by the text they show. find and
 * click search visible views depth-first, while shows, pickUser and submit poll until the
 * asynchronous UI catches up.
 */
package com.albevel.ia.account

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.albevel.ia.Harness
import com.albevel.ia.R
import com.albevel.ia.stub.FarmServer
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date

/* 台账与记账测试的公共步骤：登录后从主页入口打开界面、选经办人、确认对话框、按文字点行 */
abstract class AccountBase : Harness() {
    /**
     * Formatted once per instance; seeded times and expected payTime values are built from it.
     */
    val today: String = SimpleDateFormat("yyyy-MM-dd").format(Date())

    init { System.setProperty("robolectric.useRealSpinnerSelection", "true") } // 下拉框按真机方式选中（有选中视图）

    /**
     * Holds the home screen from the first login; later fromHome calls in the same test reuse it
     * instead of logging in again.
     */
    private var main: Activity? = null

    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> fromHome(id: Int): T {
        (main ?: login().also { main = it }).findViewById<View>(id).performClick()
        return follow() as T
    }

    /* 服务端已有的一条记录（替身的内存表） */
    fun seed(table: String, json: String): JsonObject =
        (JsonParser.parseString(json) as JsonObject).also {
            // Every seeded row gets farm f1, creator u1 and a ctime of today 08:00:00, overwriting
            // those keys if the JSON has them; a test that needs another creator must change cuser
            // after seeding.
            it.addProperty("farm", "f1"); it.addProperty("cuser", "u1"); it.addProperty("ctime", "$today 08:00:00"); FarmServer.list(table).add(it)
        }

    fun pickUser(a: Activity, name: String = "张农", tv: Int = R.id.tv_user) {
        a.findViewById<View>(tv).performClick()
        val rv = a.findViewById<RecyclerView>(R.id.rv_user_chosen_data)
        // The chooser list fills asynchronously, so each round moves the clock 50 ms until a row
        // containing the name appears.
        assertTrue(waitFor { later(50); find(rv, name) != null })
        click(rv, name)
        a.findViewById<View>(R.id.btn_user_chosen_ok).performClick()
    }

    fun find(v: View, text: String): View? {
        if (v.visibility != View.VISIBLE) return null
        // Matches by substring, so the first visible TextView in depth-first order that contains
        // the text wins.
        if (v is TextView && v.text.toString().contains(text)) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), text)?.let { return it }
        return null
    }

    /* 点含该文字的行：向上找到挂了点击的视图 */
    fun click(root: View, text: String) {
        var v: View? = find(root, text) ?: throw AssertionError("no '$text' in ${texts(root)}")
        // Climbs from the matched text to the nearest ancestor with a click listener, such as a
        // row container; if there is none, v ends as null and !! throws.
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()
        // Lets the click's posted work run.
        later(50)
    }

    /**
     * Returns true once any visible text contains the string; the clock moves 50 ms on each round.
     */
    fun shows(root: View, text: String, seconds: Long = 10) = waitFor(seconds) { later(50); texts(root).any { it.contains(text) } }

    fun dialogSays(): String? = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }

    /* BaseRecord 的“记录提交后内容不可被修改”对话框点确定，等到保存完成 */
    fun submit(a: Activity) {
        a.findViewById<View>(R.id.btn_save).performClick()
        // Presses the positive button of the latest alert, which must be the confirmation opened
        // by the save click.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The form finishing itself marks a completed save; the wait fails after 10 s.
        assertTrue(waitFor { a.isFinishing })
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /**
     * toList copies the stub table, so later server changes do not alter the returned rows.
     */
    fun rows(table: String) = FarmServer.list(table).toList()
}
