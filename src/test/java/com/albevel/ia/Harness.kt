/*
 * Base class for Robolectric UI tests. Before each test it starts and resets the server stub,
 * installs an empty Root.user, grants every permission in PERMISSIONS and plants a last-known
 * location for both the network and GPS providers. Tests then drive the app as a user would.
 * Robolectric only records the activities the app starts, so the test opens them itself through
 * open or follow. waitFor awaits network replies by draining the main looper repeatedly, and later
 * advances the looper clock for delayed posts.
 */
package com.albevel.ia

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.albevel.ia.app.LoginActivity
import com.albevel.ia.app.Root
import com.albevel.ia.app.SplashActivity
import com.albevel.ia.data.model.User
import com.albevel.ia.stub.FarmServer
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/* 测试宿主：启动服务替身，授权、定位，按用户的操作走 Splash -> 登录 -> 主页 */
@RunWith(RobolectricTestRunner::class)
abstract class Harness {
    protected lateinit var app: Application

    @Before
    fun host() {
        FarmServer.start()
        FarmServer.reset()
        app = RuntimeEnvironment.getApplication()
        // A fresh User replaces any login state that an earlier test left in Root.
        Root.user = User()
        // Grants the permissions up front so permission checks pass; startSplash still answers the
        // runtime request separately.
        shadowOf(app).grantPermissions(*PERMISSIONS)
        val lm = app.getSystemService(LocationManager::class.java)
        // Both providers get the same fix (lat 20.02, lon 110.35), so code that asks either
        // provider sees a location.
        for (p in listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)) {
            val loc = Location(p)
            loc.latitude = 20.02
            loc.longitude = 110.35
            shadowOf(lm).setLastKnownLocation(p, loc)
        }
    }

    /* 主线程处理消息，直到条件成立（网络应答在 Volley 线程上到达） */
    protected fun waitFor(seconds: Long = 10, cond: () -> Boolean): Boolean {
        // Uses a wall-clock deadline: with the default 10 s and a 20 ms sleep, cond is checked at
        // most about 500 times.
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            // idle runs every main-looper task that is due now, including replies posted from
            // background threads; it does not move the clock.
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return true
            // The sleep gives background threads time to work between checks.
            Thread.sleep(20)
        }
        return false
    }

    /**
     * Moves the paused main looper's clock forward by ms and runs the tasks that become due, such
     * as postDelayed work.
     */
    protected fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /* 应用请求启动的下一个界面，由宿主打开 */
    protected fun nextIntent(seconds: Long = 10): Intent? {
        var i: Intent? = null
        // nextStartedActivity removes the recorded intent, so each started screen is handed out
        // only once.
        waitFor(seconds) { i = shadowOf(app).nextStartedActivity; i != null }
        return i
    }

    /* 应用请求启动过、宿主尚未打开的界面（取出） */
    protected fun startedScreens() = generateSequence { shadowOf(app).nextStartedActivity }.mapNotNull { it.component?.className }.toList()

    protected fun <T : Activity> open(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component?.className ?: throw AssertionError("not a screen: $intent")) as Class<T>
        // setup drives create, start, resume and visible; the idle after it runs work posted
        // during those callbacks.
        val a = Robolectric.buildActivity(cls, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return a
    }

    protected fun follow(): Activity = open(nextIntent() ?: throw AssertionError("no screen was started"))

    /* Splash: 宿主授予它请求的权限，然后等待它打开下一个界面 */
    protected fun startSplash(): SplashActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Expects the splash to have requested permissions during setup; if it did not, req is
        // null and the result call below throws.
        val req = shadowOf(splash).lastRequestedPermission
        // Drops the componentless intent so that the next intent read is the app's own screen.
        if (shadowOf(app).peekNextStartedActivity()?.component == null) shadowOf(app).nextStartedActivity // 系统的授权界面
        // Answers with one GRANTED result for each requested permission, as if the user allowed
        // them all.
        splash.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
            IntArray(req.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        return splash
    }

    /* 登录界面：首次运行的协议对话框点“同意”，输入帐号密码，点“登录” */
    protected fun login(account: String = "farmer", password: String = "123456"): Activity {
        startSplash()
        var intent: Intent? = null
        // Each round adds 500 ms to the clock so that a delayed jump from the splash can fire; the
        // loop stops at the first started screen.
        waitFor { later(500); intent = shadowOf(app).nextStartedActivity; intent != null }
        // !! fails the test if no screen was started within 10 s.
        val login = open<Activity>(intent!!)
        // Any screen other than LoginActivity is returned without entering credentials.
        if (login !is LoginActivity) return login
        // agree does nothing when no dialog is showing, so it is safe to call on every run.
        agree()
        type(login, R.id.username, account)
        type(login, R.id.password, password)
        login.findViewById<View>(R.id.login).performClick()
        // Returns the screen that the login click starts, or fails if none is started within 10 s.
        return follow()
    }

    protected fun agree() {
        // Clicks only the latest dialog, only while it is showing and only if it has a tv_agree
        // view.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<View>(R.id.tv_agree)?.performClick()
    }

    /**
     * Sets the text directly with no focus or key events; text watchers still fire.
     */
    protected fun type(a: Activity, id: Int, text: String) = a.findViewById<TextView>(id).setText(text)

    /* 界面上可见的文字 */
    protected fun texts(v: View): List<String> {
        // An invisible or gone view hides its whole subtree, so its children are never visited.
        if (v.visibility != View.VISIBLE) return emptyList()
        val out = ArrayList<String>()
        // Collects non-blank texts depth-first, a view's own text before its children's.
        if (v is TextView && v.text.isNotBlank()) out.add(v.text.toString())
        if (v is ViewGroup) for (i in 0 until v.childCount) out.addAll(texts(v.getChildAt(i)))
        return out
    }

    companion object {
        /**
         * Passed as varargs to grantPermissions in host.
         */
        val PERMISSIONS = arrayOf(
            Manifest.permission.INTERNET, Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS, Manifest.permission.FOREGROUND_SERVICE,
            Manifest.permission.RECEIVE_BOOT_COMPLETED
        )
    }
}
