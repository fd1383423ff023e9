package com.albevel.ia.app

import android.graphics.Bitmap
import android.widget.ImageView
import com.albevel.ia.Harness
import org.junit.Assert.assertNotNull
import org.junit.Test

/* 图片缓存写进 pic 目录后，再次加载不用联网 */
class PicCacheTest : Harness() {
    @Test
    fun cachedPictureLoadsFromPicFolder() {
        Api.cacheImage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), "cached1", Bitmap.CompressFormat.JPEG)
        val iv = ImageView(app)
        // Same key and format as cached, so the drawable is set at once without a network call.
        Api.loadImage(iv, "cached1", Bitmap.CompressFormat.JPEG)
        assertNotNull(iv.drawable)
    }
}
