/*
 * Builds the intents for taking or picking a photo, then turns the chosen image into a scaled-down
 * Bitmap or a Base64 JPEG string. getCameraImageIntent keeps the camera's output Uri in shared
 * object state, and getPickImageResultUri falls back to that Uri when the result Intent carries no
 * data, so the camera intent must be built before its result is read. The Uri form of compress
 * decodes the stream and hands the Bitmap to the size-only compress.
 */
package com.albevel.ia.app

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File

// 拍照、选图、压缩与Base64编码
object ImageApi {
    // 最近一次拍照的输出文件
    private var cameraUri: Uri? = null

    fun getCameraImageIntent(act: Activity): Intent? {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Returns null when no activity can handle image capture, and cameraUri then keeps its
        // previous value.
        if (intent.resolveActivity(act.packageManager) == null) return null
        // 经 FileProvider 交给相机写入（file:// 不能跨应用传递）
        cameraUri = FileProvider.getUriForFile(act, act.packageName + ".fileprovider", File(Root.getPicPath(), "camera_${System.currentTimeMillis()}.jpg"))
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        return intent
    }

    fun getPickImageChooserIntent(ctx: Context, extraIntents: Array<Intent>?, title: String): Intent {
        val chooser = Intent.createChooser(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), title)
        if (extraIntents != null) chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents)
        return chooser
    }

    // 选图返回data中的Uri，拍照返回记下的输出文件
    fun getPickImageResultUri(data: Intent?): Uri? = data?.data ?: cameraUri

    fun compress(cr: ContentResolver, uri: Uri?, maxW: Int, maxH: Int): Bitmap? {
        if (uri == null) return null
        return try {
            // A missing stream, a stream that will not decode, or any exception all end in null.
            cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }?.let { compress(it, maxW, maxH) }
        } catch (e: Exception) {
            null
        }
    }

    fun compress(bmp: Bitmap, maxW: Int, maxH: Int): Bitmap {
        // The smaller ratio is used so both sides fit. For example, 1600x1280 into 800x640 gives
        // scale 0.5 and an 800x640 result, while a 400x300 image gives a scale of at least 1 and
        // is returned as it is, never enlarged.
        val scale = minOf(maxW.toFloat() / bmp.width, maxH.toFloat() / bmp.height)
        if (scale >= 1) return bmp
        return Bitmap.createScaledBitmap(bmp, (bmp.width * scale).toInt(), (bmp.height * scale).toInt(), true)
    }

    fun toBase64(bmp: Bitmap): String {
        val baos = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)
    }
}
