/*
 * Runs app startup as a chain: load the osmdroid configuration, ask for runtime permissions, check
 * the server for a forced update, check that a location is available, then either log in with
 * saved credentials or open LoginActivity. Each step is started from the previous step's callback
 * (permission result, Volley listener or dialog button), so onCreate only begins the chain. The
 * activity keeps two pieces of state across these steps: a Handler for the delayed jump to login,
 * and a counter that limits the location retry dialog.
 */
package com.albevel.ia.app

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.util.Log
import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.android.volley.Response
import com.albevel.ia.R
import com.albevel.ia.data.api.BeanResult
import com.albevel.ia.data.model.User
import com.albevel.ia.data.model.Version
import com.albevel.ia.http.GsonPost
import com.albevel.ia.http.GsonResultPost
import model.UpdateConfig
import org.json.JSONObject
import org.osmdroid.config.Configuration
import update.UpdateAppUtils

class SplashActivity : AppCompatActivity() {
    companion object {
        /**
         * Request code passed to requestPermissions; onRequestPermissionsResult reacts only when
         * this code comes back.
         */
        private const val PERMISSION_REQUEST = 1000
        private val PERMISSIONS = arrayOf(
            Manifest.permission.INTERNET,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,
            Manifest.permission.FOREGROUND_SERVICE,
            Manifest.permission.RECEIVE_BOOT_COMPLETED
        )
        /**
         * Subset of PERMISSIONS whose denial stops startup; a denial of any other requested
         * permission is ignored.
         */
        private val REQUIRE_PERMISSIONS = arrayOf(
            Manifest.permission.INTERNET,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }

    /**
     * Message 1 opens LoginActivity and closes the splash; returning false leaves the message
     * marked as unhandled by this callback.
     */
    private val handler = Handler { msg ->
        when (msg.what) {
            1 -> {
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
            }
        }
        false
    }
    /**
     * Skips the superclass key handling and reports every key as unhandled.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?) = false

    override fun onCreate(savedInstanceState: Bundle?) {
        Api.fullscreen(this) // 不要titlebar，要全屏，在super.onCreate(savedInstanceState)之前
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // osm-----------------------------------------------------------------------------------
        Configuration.getInstance().load(this, PreferenceManager.getDefaultSharedPreferences(this))
        // permission--------------------------------------------------------------------------------
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The result arrives asynchronously in onRequestPermissionsResult, which decides
            // whether startup continues.
            ActivityCompat.requestPermissions(
                this,
                PERMISSIONS,
                PERMISSION_REQUEST
            )
        } else {
            // Below Android M permissions are granted at install time, so startup goes straight to
            // the update check.
            toCheckUpdate()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // An empty result array, which happens when the request is interrupted, triggers
            // neither branch, so startup does not continue.
            PERMISSION_REQUEST -> if (grantResults.isNotEmpty()) {
                var unPermit = false
                for (i in grantResults.indices) {
                    // Stops at the first required permission that was denied; for example, a
                    // denied ACCESS_FINE_LOCATION with CAMERA granted still proceeds.
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED && REQUIRE_PERMISSIONS.contains(permissions[i])) {
                        Log.i("IA", "未授权：$i -> ${permissions[i]}")
                        unPermit = true
                        break
                    }
                }
                if (unPermit) {
                    showPermissionCheck()
                } else {
                    toCheckUpdate()
                }
            }
        }
    }

    private fun showPermissionCheck() {
        AlertDialog.Builder(this)
            .setMessage("我们需要您授予基本权限（如：网络、相机、定位、文件访问等），请在设置界面开启权限！")
            .setPositiveButton("确定", DialogInterface.OnClickListener { di, _ ->
                di.dismiss()
                val intent = Intent()
                // Opens this app's system details page so the user can grant permissions there;
                // the splash then finishes, and startup begins again only when the app is
                // relaunched.
                intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                intent.data = Uri.fromParts("package", packageName, null)
                startActivity(intent)
                finish()
            })
            .setCancelable(true)
            .show()
    }

    /**
     * Counts how many times showLocationError has run; it is read after the increment.
     */
    private var locationTimes = 0
    private fun showLocationError() {
        // Post-increment: calls one and two see 0 and 1 and show the dialog, and the third call
        // sees 2 and skips to login without a location.
        if (locationTimes++ > 1) {
            toLogin()
        } else {
            AlertDialog.Builder(this)
                .setMessage("无法定位，请检查网络！")
                .setNegativeButton("退出应用", DialogInterface.OnClickListener { di, _ ->
                    di.dismiss()
                    finish()
                })
                .setPositiveButton("再尝试", DialogInterface.OnClickListener { di, _ ->
                    di.dismiss()
                    toLocation()
                })
                .setCancelable(true)
                .show()
        }
    }

    private fun toCheckUpdate() {
        // Both the success and error listeners continue to toLocation, except when a forced update
        // is found; in that case this chain stops here.
        Root.http(GsonPost("/version/app", Version::class.java, Response.Listener {
            Root.version = it
            // Only a forced newer version blocks startup; for example, a server value of 12
            // against a versionCode of 10 with force "0" goes on to toLocation.
            if (it.value > 0 && it.value > Root.versionCode && it.force == "1") {
                val config = UpdateConfig()
                config.force = true
                config.checkWifi = true
                config.needCheckMd5= true
                config.showNotification = true
                config.notifyImgRes = R.mipmap.ic_logo
                config.apkSavePath = Root.getRootPath()
                config.apkSaveName = "ia"
                UpdateAppUtils.getInstance().apkUrl(it.url)
                    .updateTitle("版本更新：${Root.version!!.no}")
                    .updateContent(Root.version!!.memo)
                    .updateConfig(config)
                    .update()
            } else {
                toLocation()
            }
        }, Response.ErrorListener {
            toLocation()
        }))
    }

    private fun toLocation() {
        // A null location leads to the retry dialog, which calls this method again from its retry
        // button.
        if (Api.getLocation(this) == null) {
           showLocationError()
        } else {
            toLogin()
        }
    }

    private fun toLogin() {
        val pref = getSharedPreferences("USER_INFO", Context.MODE_PRIVATE)
        val account = pref.getString("account", "")
        val pw = pref.getString("password", "")
        // Auto-login runs only when both the stored account and the stored password are non-blank;
        // otherwise the login screen opens after a 2000 ms delay through handler message 1.
        if (!account!!.isBlank() && !pw!!.isBlank()) {
            autoLogin(account, pw)
        } else {
            handler.sendEmptyMessageDelayed(1, 2000)
        }
    }

    private fun autoLogin(account: String, pw: String) {
        val params = JSONObject()
        params.put("account", account)
        params.put("password", pw)
        Root.http(GsonResultPost("/login", User::class.java, params, Response.Listener<BeanResult<User>> {
            // A positive code with user data counts as success; any other reply, including a
            // network error, falls back to the manual login screen, and the splash finishes in
            // every case.
            if (it.code > 0 && it.data != null) {
                Root.loginSuccess(this, it.data!!)
            } else {
                startActivity(Intent(this, LoginActivity::class.java))
            }
            finish()
        }, Response.ErrorListener {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }))
    }

}
