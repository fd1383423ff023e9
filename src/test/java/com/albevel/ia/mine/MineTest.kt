/*
 * Tests the main screen after the default login: the mine tab's change-password dialog and logout,
 * the tabs and their fragments, the floating button that opens signing, and the back-press
 * confirmation. tab() clicks a tab and lets time pass, and shown() returns the visible fragment.
 * The tests then check selected tab labels, started screens, stored prefs and FarmServer.
 */
package com.albevel.ia.mine

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import com.albevel.ia.Harness
import com.albevel.ia.R
import com.albevel.ia.app.LoginActivity
import com.albevel.ia.fm.FmMainActivity
import com.albevel.ia.fm.ui.college.FmCollegeFragment
import com.albevel.ia.fm.ui.manage.FmManageFragment
import com.albevel.ia.fm.ui.manage.FmSigningActivity
import com.albevel.ia.fm.ui.master.FmMasterFragment
import com.albevel.ia.fm.ui.mine.FmMineFragment
import com.albevel.ia.fm.ui.home.FmHomeFragment
import com.albevel.ia.stub.FarmServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class MineTest : Harness() {
    private fun main() = login() as FmMainActivity
    /**
     * waitFor with a condition that is never true just lets pending work run until its limit of 1
     * runs out.
     */
    private fun FmMainActivity.tab(id: Int) { findViewById<View>(id).performClick(); waitFor(1) { false } }
    /**
     * single throws unless exactly one fragment is visible, so a tab switch that leaves two shown
     * fails the test.
     */
    private fun FmMainActivity.shown() = supportFragmentManager.fragments.single { it.isVisible }

    @Test
    fun e9ChangePasswordChecksThenLogout() {
        val main = main()
        main.tab(R.id.ll_tab3)
        assertTrue(texts(main.window.decorView).containsAll(listOf("张农", "海口示范农场")))
        main.findViewById<View>(R.id.tv_pswd).performClick()
        val dlg = ShadowAlertDialog.getLatestAlertDialog()
        fun fill(old: String, new: String, again: String) {
            dlg.findViewById<EditText>(R.id.et_old_pswd).setText(old)
            dlg.findViewById<EditText>(R.id.et_new_pswd).setText(new)
            dlg.findViewById<EditText>(R.id.et_type_pswd).setText(again)
            dlg.findViewById<View>(R.id.btn_ok).performClick()
        }
        // The four fills check, in order: an empty old password, mismatched new passwords, a wrong
        // old password, then a correct change with 123456 as the current password.
        fill("", "abc123", "abc123")
        assertEquals("原密码不能为空", dlg.findViewById<EditText>(R.id.et_old_pswd).error)
        fill("123456", "abc123", "abc12")
        assertEquals("两次输入的密码不一致", dlg.findViewById<EditText>(R.id.et_type_pswd).error)
        fill("654321", "abc123", "abc123")
        // A wrong old password is reported only by a toast, and the dialog stays open.
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "原密码错误" })
        assertTrue(dlg.isShowing)
        fill("123456", "abc123", "abc123")
        assertTrue(waitFor { !dlg.isShowing })
        // After success, both FarmServer and the USER_INFO prefs hold the new password.
        assertEquals("abc123", FarmServer.find("user", "u1")!!.get("password").asString)
        val prefs = app.getSharedPreferences("USER_INFO", Context.MODE_PRIVATE)
        assertEquals("abc123", prefs.getString("password", null))

        // Logout is expected to clear the stored account and password, start LoginActivity and
        // finish the main screen.
        main.findViewById<View>(R.id.tv_logout).performClick()
        assertNull(prefs.getString("account", null))
        assertNull(prefs.getString("password", null))
        assertEquals(LoginActivity::class.java.name, nextIntent()!!.component!!.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun dragOfTheFloatingButtonEndingSlowlyOpensNoSigning() {
        val main = main()
        val fab = main.findViewById<View>(R.id.fab)
        // The button is pressed at x 5, dragged to 25, moved 1 more to 26 and released there;
        // every event has time 0.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 5f, MotionEvent.ACTION_MOVE to 25f, MotionEvent.ACTION_MOVE to 26f, MotionEvent.ACTION_UP to 26f))
            fab.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 5f, 0))
        waitFor(1) { false }
        assertTrue(FmSigningActivity::class.java.name !in startedScreens())
    }

    @Test
    fun e10CollegeTabOpens() {
        val main = main()
        main.tab(R.id.ll_tab2)
        assertTrue(main.shown() is FmCollegeFragment)
        assertTrue(main.findViewById<View>(R.id.tv_tab2).isSelected)
    }

    @Test
    fun e11TabsFloatingButtonAndBack() {
        val main = main()
        // Each tab id is paired with the fragment expected after clicking it. The home tab comes
        // last, so its label is the selected one afterwards.
        for ((id, cls) in listOf(R.id.ll_tab1 to FmManageFragment::class, R.id.ll_tab3 to FmMineFragment::class, R.id.ll_tab0 to FmHomeFragment::class)) {
            main.tab(id)
            assertTrue(cls.isInstance(main.shown()))
        }
        assertTrue(main.findViewById<View>(R.id.tv_tab0).isSelected)
        assertFalse(main.findViewById<View>(R.id.tv_tab1).isSelected)
        main.tab(R.id.ll_master)
        assertTrue(main.shown() is FmMasterFragment)
        // The master tab shows its fragment, but its label is expected to stay unselected.
        assertFalse(main.findViewById<View>(R.id.tv_master).isSelected)

        main.findViewById<View>(R.id.fab).performClick()
        assertEquals(FmSigningActivity::class.java.name, nextIntent()!!.component!!.className)

        main.finish() // 返回键：系统对该界面的处理即 finish()
        // finish() is expected to show an exit dialog instead of finishing; only the positive
        // button finishes the screen.
        val dlg = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("是否退出当前程序？", shadowOf(dlg).message)
        assertFalse(main.isFinishing)
        dlg.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor(1) { false }
        assertTrue(main.isFinishing)
    }
}
