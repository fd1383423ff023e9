/*
 * Walks the app from the splash screen to a main screen in one run and prints each screen's
 * visible texts. Account and password come from system properties and default to farmer and
 * 123456. If an organisation chooser appears, its first entry is picked.
 */
package com.albevel.ia

import android.app.Activity
import com.albevel.ia.app.LoginActivity
import com.albevel.ia.app.SwitchOrgActivity
import com.albevel.ia.fm.FmMainActivity
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/* 启动命令（README）：服务替身 + Robolectric 中的 SplashActivity；宿主只授权、给定位、输入帐号密码并点“登录” */
class Start : Harness() {
    private fun show(a: Activity) {
        // cond never holds, so this just pumps the main looper for the full 3 s so that pending
        // replies render before printing.
        waitFor(3) { false }
        println("== ${a.javaClass.simpleName}")
        texts(a.window.decorView).forEach { println("   $it") }
    }

    @Test
    fun run() {
        show(startSplash())
        // If no screen starts within 10 s, the clock is moved on 2 s for a delayed jump and the
        // wait is repeated once; !! fails the run if there is still none.
        var a: Activity = open(nextIntent() ?: run { later(2000); nextIntent()!! })
        show(a)
        if (a is LoginActivity) {
            agree()
            type(a, R.id.username, System.getProperty("account", "farmer"))
            type(a, R.id.password, System.getProperty("password", "123456"))
            println("-- 登录")
            a.findViewById<android.view.View>(R.id.login).performClick()
            // On failure the latest toast is put into the message to show why the login was
            // refused.
            a = open(nextIntent() ?: throw AssertionError("登录失败: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast()))
            show(a)
        }
        if (a is SwitchOrgActivity) {
            val list = a.findViewById<android.widget.ListView>(R.id.list)
            println("-- 选择 ${list.adapter.getItem(0)}")
            // Clicks the first organisation, the same item that was printed above.
            shadowOf(list).performItemClick(0)
            a = follow()
            show(a)
        }
        // Passes only on FmMainActivity or on a class whose simple name is GovMainActivity.
        check(a is FmMainActivity || a.javaClass.simpleName == "GovMainActivity")
    }
}
