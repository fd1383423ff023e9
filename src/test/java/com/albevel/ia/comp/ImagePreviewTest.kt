package com.albevel.ia.comp

import android.graphics.Bitmap
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.albevel.ia.Harness
import com.albevel.ia.R
import com.albevel.ia.comp.image.ImagePreviewActivity
import com.albevel.ia.comp.image.ImagePreviewItemFragment
import com.albevel.ia.stub.FarmServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream

/* H8 图片预览：打开、切换图片、单击切换全屏 */
class ImagePreviewTest : Harness() {
    @Test
    fun previewLoadsPicturesSwipesAndTapTogglesFullscreen() {
        login()
        // The server serves a 40×30 PNG under each id.
        for (id in listOf("p1", "p2")) FarmServer.images[id] = ByteArrayOutputStream().also {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val a = open<ImagePreviewActivity>(ImagePreviewActivity.createIntent(app, listOf("p1", "p2")))
        val pager = a.findViewById<ViewPager>(R.id.pager)
        fun image(pos: Int) = a.supportFragmentManager.fragments.filterIsInstance<ImagePreviewItemFragment>()
            .map { it.requireView() as it.sephiroth.android.library.imagezoom.ImageViewTouch }[pos]
        assertTrue(waitFor { image(0).drawable != null })
        // Gives the screen time to enter fullscreen by itself after opening.
        later(700)
        assertNotEquals(0, pager.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN)
        val t = SystemClock.uptimeMillis()
        // Down and up at the same point 50 ms apart make a single tap.
        image(0).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        image(0).dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10f, 10f, 0))
        // A single tap is confirmed only after the double-tap window, hence the 500 ms wait.
        later(500)
        assertEquals(0, pager.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN)
        pager.currentItem = 1
        // The second page's image loads after the swipe.
        assertTrue(waitFor { pager.currentItem == 1 && image(1).drawable != null })
    }
}
