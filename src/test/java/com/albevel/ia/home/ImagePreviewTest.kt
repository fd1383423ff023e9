package com.albevel.ia.home

import android.graphics.Bitmap
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.albevel.ia.Harness
import com.albevel.ia.R
import com.albevel.ia.comp.image.ImagePreviewActivity
import com.albevel.ia.stub.FarmServer
import it.sephiroth.android.library.imagezoom.ImageViewTouch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream

class ImagePreviewTest : Harness() {
    @Test
    fun h8SwipeAndTapTogglesFullScreen() {
        login()
        for (id in listOf("p1", "p2")) FarmServer.images[id] = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val a = open<ImagePreviewActivity>(ImagePreviewActivity.createIntent(app, listOf("p1", "p2")))
        val pager = a.findViewById<ViewPager>(R.id.pager)
        assertEquals(2, pager.adapter!!.count)
        fun page() = a.supportFragmentManager.fragments.mapNotNull { it.view?.findViewById<ImageViewTouch>(R.id.iv_image) }
        assertTrue(waitFor { page().isNotEmpty() && page()[0].drawable != null })
        later(700)
        assertTrue(pager.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)
        pager.currentItem = 1
        assertTrue(waitFor { pager.currentItem == 1 && page().size == 2 })
        val iv = page()[1]
        val t = SystemClock.uptimeMillis()
        iv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 4f, 4f, 0))
        iv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 4f, 4f, 0))
        later(500)
        assertEquals(0, pager.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN)
        assertNotNull(iv.drawable)
    }
}
