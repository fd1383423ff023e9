/*
 * Plays the stream URL from the launching intent through LibVLC into a full-screen SurfaceView.
 * When the intent asks for it, the activity can also pan, tilt and zoom the camera named by the
 * "no" extra. Touch gestures on the video map to direction codes sent through PtzClient, and
 * handler message 2 sends code 0 half a second later to stop the movement. Once the player reports
 * Playing, message 1 is scheduled to stop playback after the allowed minutes. onStop tears down
 * playback, views and listener, and onRestart rebuilds them; onDestroy releases the player, LibVLC
 * and the PTZ connection.
 */
package com.albevel.ia.ui

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.DisplayMetrics
import android.view.SurfaceView
import android.view.View
import android.view.Window
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.albevel.ia.R
import com.albevel.ia.app.Api
import com.albevel.ia.comp.listener.ActionTouchListener
import com.albevel.ia.comp.listener.ActionType
import com.albevel.ia.util.PtzClient

import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer

class RealPlayerActivity : AppCompatActivity(), MediaPlayer.EventListener {

    lateinit var video: SurfaceView
    var url: String? = null
    /**
     * Camera identifier passed to each sendPtz call; gestures are ignored while it is null or
     * empty.
     */
    private var no: String? = null
    /**
     * Created only when the intent carries a "ptz" extra, so every PTZ call is skipped otherwise.
     */
    private var ptz: PtzClient? = null
    /**
     * Set on Opening and cleared on the first TimeChanged, so the loading indicator is hidden once
     * per open.
     */
    private var isPlaying = false
    /**
     * Playback limit in minutes, defaulting to 5 and reset to 5 when the extra falls outside
     * 2..30.
     */
    private var minute = 5
    lateinit var libVLC: LibVLC
    lateinit var player: MediaPlayer

    /**
     * Bound to the main looper, so the timeout and the PTZ stop both run on the UI thread.
     */
    var handler: Handler = @SuppressLint("HandlerLeak")
    object : Handler(Looper.getMainLooper()) {

        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // Message 1 is the play-time limit; removing the listener first keeps the Stopped
                // event from raising the offline alert as well.
                1 -> try {
                    player.setEventListener(null) // 超时停止，不再报“视频不在线”
                    player.stop()
                    Api.alertToExit(this@RealPlayerActivity, "播放超时限制？")
                } catch (e: Exception) {}
                // Message 2 sends code 0 to end the movement started by a gesture.
                2 -> ptz?.sendPtz(no, 0)
            }
            super.handleMessage(msg)
        }
    }

    private val actionTouch: ActionTouchListener = object : ActionTouchListener() {
        override fun action(view: View?, action: ActionType) {
            if (no.isNullOrEmpty() || ptz == null) return
            // Directions are bit flags: up 8, down 4, left 2, right 1. Diagonals add them, e.g.
            // LEFT_UP is 8 + 2 = 10 and RIGHT_DOWN is 4 + 1 = 5; zoom uses 128 and 64.
            val code = when (action) {
                ActionType.UP -> 8
                ActionType.DOWN -> 4
                ActionType.LEFT -> 2
                ActionType.RIGHT -> 1
                ActionType.LEFT_UP -> 10
                ActionType.RIGHT_UP -> 9
                ActionType.LEFT_DOWN -> 6
                ActionType.RIGHT_DOWN -> 5
                ActionType.ZOOM_IN -> 128
                ActionType.ZOOM_OUT -> 64
                else -> 0
            }
            // Other action types send nothing and schedule no stop message.
            if (code == 0) return
            ptz?.sendPtz(no, code)
            // 500毫秒后发送停止指令
            handler.sendEmptyMessageDelayed(2, 500)
        }
    }

    @SuppressLint("ClickableViewAccessibility", "MissingInflatedId")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val flag = WindowManager.LayoutParams.FLAG_FULLSCREEN
        window.setFlags(flag, flag)
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        setContentView(R.layout.activity_real_player)

        video = findViewById(R.id.video)
        video.isLongClickable = true
        video.setOnTouchListener(actionTouch)
        // A long press sends the stop code at once instead of waiting for message 2.
        video.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                ptz?.sendPtz(no, 0)
                return true
            }
        })

        // These options are read when LibVLC is constructed, so they apply only to a new instance.
        val options = ArrayList<String>()
        options.add("-vvv") // 日志
        options.add(":network-caching=1500") // 缓存(毫秒)
        options.add(":start-on-prepared=0") // 准备完毕后禁止自动播放
        options.add(":http-detect-range-support=0") // 禁用HTTP范围请求检测
        // 解码参数
        options.add(":skip_loop_filter=8") // 跳过环路滤波
        options.add(":analyzemaxduration=100") // 探针分析时长(毫秒)
        options.add(":probesize=10240") // 探针大小(字节)
        options.add(":flush_packets=1") // 立即刷新数据包
        options.add(":packet-buffering=0") // 禁用包缓存（立即处理）
        options.add(":framedrop=1") // 启用帧跳过（降低延迟）
        libVLC = LibVLC(this, options) // 创建实例

        player = MediaPlayer(libVLC) // 创建播放器
        player.setEventListener(this) // 设置事件监听

        url = intent.getStringExtra("url")
        if (intent.hasExtra("no"))
            no = intent.getStringExtra("no")
        if (intent.hasExtra("minute")) {
            minute = intent.getIntExtra("minute", 5)
            // e.g. 1 or 45 becomes 5, while 10 stays 10.
            if (minute < 2 || minute > 30) minute = 5
        }

        val metrics = DisplayMetrics()
        // Real metrics include the system bar area, matching the immersive full-screen window.
        window.windowManager.defaultDisplay.getRealMetrics(metrics)

        player.vlcVout.setVideoView(video) // 使用SurfaceView作为视频输出目标
        player.vlcVout.setWindowSize(metrics.widthPixels, metrics.heightPixels)
        player.vlcVout.attachViews() // 绑定视图
        // A null or blank URL leaves the player idle with its views attached.
        url?.let {
            if (it.isNotBlank()) {
                player.play(Uri.parse(it))
            }
        }

        if (intent.hasExtra("ptz")) {
            ptz = PtzClient()
        }
    }

    override fun onStart() {
        ptz?.start()
        super.onStart()
    }

    /**
     * Runs after onStop, so it restores the listener and views removed there and starts the stream
     * again; the new Playing event schedules a fresh time limit.
     */
    override fun onRestart() {
        super.onRestart()
        // 回到界面：恢复 onStop 中停止的播放、解除的视图与监听
        player.setEventListener(this)
        player.vlcVout.setVideoView(video)
        player.vlcVout.attachViews()
        url?.let {
            if (it.isNotBlank()) {
                player.play(Uri.parse(it))
            }
        }
    }

    override fun onStop() {
        // Clearing message 1 makes the limit start from zero when playback resumes.
        handler.removeMessages(1) // 停止播放，回到界面重新播放时重新计时
        player.stop()
        player.detachViews()
        player.setEventListener(null)
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending messages are cleared before release so neither handler branch runs against a
        // released player or disconnected client.
        handler.removeMessages(1)
        handler.removeMessages(2)
        player.release()
        libVLC.release()
        ptz?.disconnect()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val metrics = DisplayMetrics()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            window.windowManager.defaultDisplay.getRealMetrics(metrics)
        player.vlcVout.setWindowSize(metrics.widthPixels, metrics.heightPixels) // 更新Vout窗口大小
        // Scale 0 fits the video to the surface. In landscape the aspect ratio is forced to the
        // screen's, e.g. 2400:1080, and portrait resets it with null.
        player.scale = 0f
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            player.aspectRatio = "${metrics.widthPixels}:${metrics.heightPixels}" // 宽高比例
        else player.aspectRatio = null
    }

    override fun onEvent(event: MediaPlayer.Event) {
        when (event.type) {
            MediaPlayer.Event.Opening -> {
                isPlaying = true // 改变状态(打开中)
                // The loading indicator is hidden on the first TimeChanged, on Stopped or on an
                // error.
                Api.showLoading(this, "视频加载中...") // 显示加载
            }
            MediaPlayer.Event.Playing -> {
                // e.g. 5 minutes gives 5 * 60000 = 300000 ms before message 1 fires.
                handler.sendEmptyMessageDelayed(1, minute * 60000L) // 播放时长限制计时
            }
            MediaPlayer.Event.TimeChanged -> if (isPlaying) {
                isPlaying = false // 改变状态(加载完毕)
                Api.hideLoading() // 隐藏加载
            }
            // Stopped and EncounteredError both hide loading and offer to close with the offline
            // message.
            MediaPlayer.Event.Stopped -> {
                Api.hideLoading()
                Api.alertToExit(this, "视频不在线，请关掉重试")
            }
            MediaPlayer.Event.EncounteredError -> {
                Api.hideLoading()
                Api.alertToExit(this, "视频不在线，请关掉重试")
            }
        }
    }
}
