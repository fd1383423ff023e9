/*
 * Holds the app's global state and startup logic, shared through the companion object: the server
 * address, the logged-in user, version info, the Volley request queue and helper functions. At
 * startup, onCreate reads version data, creates the request queue, picks the server host and port
 * from saved preferences or manifest meta-data, and starts a heartbeat timer. After login,
 * loginSuccess decides between choosing an organization and opening the home page for the user
 * type. A lifecycle callback sends any started screen back to the splash screen once the user is
 * no longer online, except the login-related screens.
 */
package com.albevel.ia.app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StrictMode
import android.util.Log

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.albevel.ia.data.model.User
import com.albevel.ia.data.model.Version
import com.albevel.ia.fm.FmMainActivity
import com.albevel.ia.gov.GovMainActivity
import com.albevel.ia.http.JsonPost
import com.albevel.ia.vo.Forecast
import com.albevel.ia.vo.Weather

import java.io.File
import java.io.InputStream
import java.util.Timer
import java.util.TimerTask

import kotlin.properties.Delegates

/* 应用实例 */
class Root : Application() {
    /**
     * Shared fields here are read by the whole app; queue, instance and versionName are only
     * usable after onCreate has run.
     */
    companion object {
        /* HOST配置 */
        var IP = "host.example"
        var PORT = 6000
        const val KEY_USER = "USER_INFO"
        const val KEY_USER_ACCOUNT = "account"
        const val KEY_USER_PASSWORD = "password"
        const val KEY_HOST = "BGN_HOST"
        const val KEY_HOST_IP = "ip"
        const val KEY_HOST_PORT = "port"
        /**
         * Both URLs are built from IP with a fixed port 8090, and are rebuilt wherever IP changes
         * (updateHost and onCreate).
         */
        var HOST = "http://${IP}:8090"
        var BASE_URI = "http://${IP}:8090/api"
        val MAP_CENTER = Location("network")
        var user: User = User()
        var version: Version? = null
        lateinit var versionName: String
        var versionCode: Long = 0
        /**
         * Delegates.notNull makes any read before onCreate assigns it throw IllegalStateException.
         */
        var instance: Root by Delegates.notNull()
        lateinit var queue: RequestQueue
        var forecast: Forecast? = null
        var weather: Weather? = null
        init {
            MAP_CENTER.latitude = 19.96885
            MAP_CENTER.longitude = 110.323675
        }
        /**
         * Changes the host in memory and saves only the IP under KEY_HOST_IP, so onCreate reads
         * the same host again on the next start.
         */
        fun updateHost(ctx: Context, host: String){
            IP = host
            HOST = "http://${IP}:8090"
            BASE_URI = "http://${IP}:8090/api"
            val sp = ctx.getSharedPreferences(KEY_HOST, MODE_PRIVATE)
            val editor = sp.edit()
            editor.putString(KEY_HOST_IP, host)
            editor.commit()
        }
        /**
         * Stores the user, then settles the current organization before showing the home page.
         */
        fun loginSuccess(ctx: Context, user: User){
            this.user = user
            // With no current org: a type "1" user with an empty org list goes to
            // SwitchOrgActivity, while other types with an empty list still reach gotoHomePage.
            if(user.org.isNullOrEmpty()) {
                if (user.orgs == null || user.orgs!!.isEmpty()) {
                    if(user.type == "1"){
                        ctx.startActivity(Intent(ctx, SwitchOrgActivity::class.java))
                        return
                    }
                }
                else if(user.orgs!!.size == 1){
                    user.org = user.orgs!![0].value
                    user.orgName = user.orgs!![0].text
                }
                else {
                    ctx.startActivity(Intent(ctx, SwitchOrgActivity::class.java))
                    return
                }
            }
            gotoHomePage(ctx)
        }
        /**
         * Does nothing for users who are not online, or whose type is neither "1" nor "2".
         */
        fun gotoHomePage(ctx: Context){
            if(!user.isOnline()) return
            when(user.type){
                "1" -> ctx.startActivity(Intent(ctx, FmMainActivity::class.java))
                "2" -> ctx.startActivity(Intent(ctx, GovMainActivity::class.java))
            }
        }
        /**
         * Returns null and logs the file name if the asset cannot be opened or decoded; errors
         * while closing the stream are ignored.
         */
        fun getImageFromAssetsFile(am: AssetManager, filename: String): Bitmap?{
            var image: Bitmap? = null
            var instream: InputStream? = null
            try {
                instream = am.open(filename)
                image = BitmapFactory.decodeStream(instream)
            }
            catch (e: Exception){
                Log.e("IMAGE", "无法加载文件${filename}")
            }
            finally {
                // The stream is closed in finally so it is released even when decoding throws.
                if(instream != null){
                    try {
                        instream.close()
                    }
                    catch (e: Exception){}
                }
            }
            return image
        }
        /**
         * Creates the directory if it does not exist; on Q and later it needs instance, so it only
         * works after onCreate.
         */
        fun getRootPath(): String {
            var rootPath = ""
            // Before Android Q an "ia" folder on shared external storage is used; from Q on, the
            // app-specific Downloads folder.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                rootPath = Environment.getExternalStorageDirectory().absolutePath + File.separator + "ia"
            else {
                val directory = instance.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!
                rootPath = directory.absolutePath
            }
            val fd = File(rootPath)
            if(!fd.isDirectory)
                fd.mkdirs()
            return rootPath
        }
        fun getPicPath(): String {
            return (getRootPath() + File.separator + "pic").also { File(it).mkdirs() }
        }
        /**
         * queue is lateinit, so calling this before onCreate throws
         * UninitializedPropertyAccessException.
         */
        fun http(req: Request<*>){
            Root.queue.add(req)
        }
    }
    /* 应用程序初始化 */
    override fun onCreate() {
        super.onCreate()
        // The version fields are read first because they are lateinit or shared with other code.
        val pm = getPackageManager()
        val pn = getPackageName()
        val info = pm.getPackageInfo(pn, 0)
        // From Android P the version code is read as the long value; earlier versions use the int
        // field.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P){
            versionCode = info.versionCode.toLong()
            versionName = info.versionName
        }
        else {
            versionCode = info.longVersionCode
            versionName = info.versionName
        }
        instance = this
        queue = Volley.newRequestQueue(this)
        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
        builder.detectFileUriExposure()
        // A saved IP takes priority; manifest meta-data is only read when the saved value is
        // missing.
        var pref = getSharedPreferences(KEY_HOST, MODE_PRIVATE)
        var ip = pref.getString(KEY_HOST_IP, "")
        var port = pref.getInt(KEY_HOST_PORT, 0)
        var mod = 0 // 0, 无需更新 1, 更新ip 2, 更新端口 3, 都更新
        // mod is a bit mask: bit 1 marks an IP taken from meta-data, bit 2 a port taken from
        // meta-data.
        if(ip.isNullOrEmpty()){
            var ai: ApplicationInfo = this.packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            ip = ai.metaData.getString("SERVER_HOST", "")
            if(ip.isNullOrEmpty() == false){
                mod += 1
            }
        }
        // A saved port of 1024 or lower counts as unset. Example: saved port 0, meta-data
        // SERVER_PORT 8080 gives mod += 2.
        if(port <= 1024) {
            var ai: ApplicationInfo = this.packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            port = ai.metaData.getInt("SERVER_PORT", 0)
            if(port > 1024){
                mod += 2
            }
        }
        // An empty IP after both lookups keeps the default IP and URLs.
        if(!ip.isNullOrEmpty()){
            IP = ip
            HOST = "http://${IP}:8090"
            BASE_URI = "http://${IP}:8090/api"
        }
        if(port > 1024){
            PORT = port
        }
        // Only values taken from meta-data are saved. Example: both read from meta-data gives mod
        // 3, and both the IP and the port are written.
        if(mod > 0){
            val editor = pref.edit()
            if(mod and 0x01 == 1){
                editor.putString(KEY_HOST_IP, ip)
            }
            if(mod and 0x02 == 0x02){
                editor.putInt(KEY_HOST_PORT, port)
            }
            editor.commit()
        }
        // The first heartbeat runs after 60000 ms, then every 120000 ms.
        heartbeatTimer.schedule(heartbeatTimerTask, (1000 * 60 * 1).toLong(), (1000 * 60 * 2).toLong())
        registerActivityLifecycleCallbacks(lifecycleCallback)
    }
    /* 应用程序退出后被系统调用 */
    override fun onTerminate() {
        // Stops the heartbeat timer; any exception during shutdown is ignored.
        try {
            heartbeatTimer.cancel()
            heartbeatTimer.purge()
            heartbeatTimerTask.cancel()
        }
        catch (e: java.lang.Exception){ }
        super.onTerminate()
    }
    private val heartbeatTimer = Timer()
    /**
     * Runs on the Timer's background thread; requests go through the shared Volley queue.
     */
    private val heartbeatTimerTask: TimerTask = object : TimerTask(){
        override fun run() {
            if (Root.user.isOnline()){ // 已登录用户
                // A response whose "code" is negative changes the user's status to -1, which ends
                // the online session for later checks.
                http(JsonPost("/heartbeat", com.android.volley.Response.Listener {
                    if(it.has("code")) {
                        if (it.getInt("code") < 0) {
                            Root.user.set_status(-1) // 强制下线
                        }
                    }
                }))
            }
        }
    }
    /**
     * Only onActivityStarted does any work; the other callbacks are empty.
     */
    private val lifecycleCallback = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(p0: Activity, p1: Bundle?) {
        }

        override fun onActivityDestroyed(p0: Activity) {
        }

        override fun onActivityResumed(p0: Activity) {
        }

        // The splash, login, privacy and agreement screens are exempt, so a user who is not logged
        // in can still reach them without a redirect loop.
        override fun onActivityStarted(p0: Activity) {
            if(!p0.isFinishing && !(p0 is SplashActivity) && !(p0 is LoginActivity) && !(p0 is PrivacyActivity) && !(p0 is UserAgreement)){
                if(!Root.user.isOnline()){
                    var intent = Intent(p0, SplashActivity::class.java)
                    // The flag is needed because this startActivity is called on the Application
                    // context, not on an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                    p0.finish()
                }
            }
        }

        override fun onActivityStopped(p0: Activity) {

        }

        override fun onActivityPaused(p0: Activity) {
        }
        override fun onActivitySaveInstanceState(p0: Activity, p1: Bundle) {

        }
    }
}
