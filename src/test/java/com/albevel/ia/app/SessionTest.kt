package com.albevel.ia.app

import android.app.AlertDialog
import android.widget.ListView
import com.albevel.ia.Harness
import com.albevel.ia.R
import com.albevel.ia.fm.FmMainActivity
import com.albevel.ia.stub.FarmServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.TimerTask

/* E1 升级、E5 自动登录、E6 选择农场、E7 心跳下线 */
class SessionTest : Harness() {
    @Test
    fun forcedNewerVersionDownloadsThePackage() {
        // Version value 99 is above the app's, so the splash offers an update.
        FarmServer.version.addProperty("value", 99)
        startSplash()
        assertTrue(waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("版本更新：${FarmServer.version.get("no").asString}", shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The package goes to the root path as ia.apk; wait until it is a non-empty file.
        val apk = File(Root.getRootPath(), "ia.apk")
        assertTrue(waitFor { apk.isFile && apk.length() > 0 })
    }

    @Test
    fun savedAccountLogsInWithoutTheLoginScreen() {
        login("farmer", "123456")
        // A blank user stands for a fresh start; the splash logs in from the saved account.
        Root.user = com.albevel.ia.data.model.User()
        startSplash()
        assertEquals(FmMainActivity::class.java.name, nextIntent()!!.component!!.className)
        assertTrue(Root.user.isOnline())
    }

    @Test
    fun userWithSeveralFarmsChoosesOne() {
        val switch = login("boss", "123456")
        assertTrue(switch is SwitchOrgActivity)
        val list = switch.findViewById<ListView>(R.id.list)
        assertEquals(2, list.adapter.count)
        // Item 1 is farm f2; both the local user and the server session must switch to it.
        shadowOf(list).performItemClick(1)
        assertEquals(FmMainActivity::class.java.name, nextIntent()!!.component!!.className)
        assertEquals("f2", Root.user.org)
        assertEquals("f2", FarmServer.sessions[Root.user.session]!!.get("org").asString)
    }

    @Test
    fun unknownFarmIsRefusedWithTheServersMessage() {
        val switch = login("boss", "123456")
        // Removed after the list is shown, so the server refuses item 0 and its message is
        // toasted.
        FarmServer.find("user", "u3")!!.getAsJsonArray("orgs").remove(0)
        shadowOf(switch.findViewById<ListView>(R.id.list)).performItemClick(0)
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("选择失败：") == true })
        assertEquals("选择失败：无权选择该组织", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun endedSessionGoesOfflineAndTheNextScreenReturnsToSplash() {
        login("farmer", "123456")
        // A second login of the same account from outside the app ends the app's session.
        val other = URL("http://127.0.0.1:8090/api/login").openConnection() as HttpURLConnection
        other.requestMethod = "POST"
        other.doOutput = true
        other.setRequestProperty("Content-Type", "application/json")
        other.outputStream.use { it.write("""{"account":"farmer","password":"123456"}""".toByteArray()) }
        assertEquals(200, other.responseCode)
        // 心跳由 Root 的定时器执行；测试直接运行它的任务
        (Root::class.java.getDeclaredField("heartbeatTimerTask").apply { isAccessible = true }.get(app) as TimerTask).run()
        assertTrue(waitFor { !Root.user.isOnline() })
        // A newly created main screen sends an offline user back to the splash.
        Robolectric.buildActivity(FmMainActivity::class.java).setup()
        assertEquals(SplashActivity::class.java.name, nextIntent()!!.component!!.className)
        assertFalse(Root.user.isOnline())
    }
}
