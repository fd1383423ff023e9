package com.albevel.ia.home

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.albevel.ia.Harness
import com.albevel.ia.R
import com.albevel.ia.stub.PtzServer
import com.albevel.ia.ui.RealPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import android.app.AlertDialog
import android.widget.TextView
import org.robolectric.Robolectric

class PlayerTest : Harness() {
    private fun player(): RealPlayerActivity {
        PtzServer.start()
        PtzServer.commands.clear()
        login().findViewById<View>(R.id.iv_video).performClick()
        return open(nextIntent()!!)
    }

    private fun touch(v: View, action: Int, vararg xy: Float) {
        val n = xy.size / 2
        val props = Array(n) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = Array(n) { MotionEvent.PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1] } }
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    @Test
    fun h4LiveVideoWithPtzAndTimeLimit() {
        val p = player()
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing) // 加载框在首帧后隐藏
        val video = p.findViewById<View>(R.id.video)
        touch(video, MotionEvent.ACTION_DOWN, 300f, 400f)
        touch(video, MotionEvent.ACTION_UP, 300f, 100f)
        later(600)
        assertTrue(waitFor { PtzServer.commands.size >= 2 })
        assertEquals(listOf("1,8", "1,0"), PtzServer.commands.toList())
        later(5 * 60000L)
        assertTrue(ShadowDialog.getShownDialogs().any { it is AlertDialog && shadowOf(it).message == "播放超时限制？" })
    }

    @Test
    fun returningToThePlayerPlaysAgain() {
        login().findViewById<View>(R.id.iv_video).performClick()
        val c = Robolectric.buildActivity(RealPlayerActivity::class.java, nextIntent()!!).setup()
        fun loadings() = ShadowDialog.getShownDialogs().count { it.findViewById<TextView>(R.id.tv_loading)?.text == "视频加载中..." }
        later(100)
        assertEquals(1, loadings())
        c.pause().stop() // 暂时离开应用
        later(1000)
        c.restart().resume()
        later(100)
        assertEquals(2, loadings())
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing) // 首帧后隐藏加载框，没有“视频不在线”
    }

    @Test
    fun pinchOutSendsZoomInCode() {
        val video = player().findViewById<View>(R.id.video)
        touch(video, MotionEvent.ACTION_DOWN, 300f, 300f)
        touch(video, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300f, 300f, 350f, 350f)
        touch(video, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300f, 300f, 500f, 500f)
        assertTrue(waitFor { PtzServer.commands.isNotEmpty() })
        assertEquals("1,128", PtzServer.commands[0])
    }
}
