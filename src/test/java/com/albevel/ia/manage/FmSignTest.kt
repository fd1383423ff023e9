/*
 * Tests the attendance list and sign-in screens against FarmServer. The list test seeds three sign
 * records and checks that clearing the user and date filters widens the list. It also checks that
 * a row's address opens a detail screen and its picture starts an image preview. The sign-in test
 * fakes a camera, writes a JPEG to the Uri the app hands it, and checks the stored sign record.
 */
package com.albevel.ia.manage

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import com.albevel.ia.R
import com.albevel.ia.comp.image.ImagePreviewActivity
import com.albevel.ia.fm.ui.manage.FmSignActivity
import com.albevel.ia.fm.ui.manage.FmSignDetailActivity
import com.albevel.ia.fm.ui.manage.FmSigningActivity
import com.albevel.ia.stub.FarmServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/* M2 考勤列表（日期、人员筛选，地址看地图，照片预览）；M3 签到：定位、拍照、上传 */
class FmSignTest : Manage() {
    @Test
    fun m2_attendanceFiltersMapAndPicture() {
        // The date uses the same yyyy-MM-dd form as the seed times, so s1 and s2 fall on the day
        // of the run.
        val today = SimpleDateFormat("yyyy-MM-dd").format(Date())
        seed("sign", """{"id":"s1","farm":"f1","user":"u1","type":"1","time":"$today 08:00:00","address":"一号地东","pic":"p1"}""")
        seed("sign", """{"id":"s2","farm":"f1","user":"u2","type":"2","time":"$today 18:00:00","address":"二号地西","locationLat":20.03,"locationLng":110.36,"pic":"p2"}""")
        seed("sign", """{"id":"s3","farm":"f1","user":"u1","type":"1","time":"2024-05-01 08:00:00","address":"旧记录"}""")
        val a = hub(R.id.btn_sign) as FmSignActivity
        assertTrue(waitFor { row(a, R.id.rv_data, "一号地东") != null })
        // Only s1 is expected at first: s2 belongs to u2 and s3 is from an older day. So the list
        // starts filtered to today and to the logged-in user u1.
        assertEquals(1, rows(a, R.id.rv_data).size)

        a.findViewById<View>(R.id.tv_user).performClick()
        a.findViewById<View>(R.id.btn_user_chosen_clear).performClick()
        // Clearing the user filter adds s2 and sets the label to 所有人. Clearing the date filter
        // then adds the old record s3.
        assertTrue(waitFor { row(a, R.id.rv_data, "二号地西") != null && rows(a, R.id.rv_data).size == 2 })
        assertEquals("所有人", a.findViewById<TextView>(R.id.tv_user).text)

        a.findViewById<View>(R.id.tv_date).performClick()
        a.findViewById<View>(R.id.btn_date_chosen_clear).performClick()
        assertTrue(waitFor { row(a, R.id.rv_data, "旧记录") != null })

        val s2 = row(a, R.id.rv_data, "二号地西")!!
        assertEquals("签退", s2.findViewById<TextView>(R.id.tv_type).text)
        s2.findViewById<View>(R.id.tv_address).performClick()
        val detail = follow() as FmSignDetailActivity
        assertEquals("二号地西", detail.findViewById<TextView>(R.id.tv_address).text)
        s2.findViewById<View>(R.id.iv_pic).performClick()
        // The preview is checked only as a started intent, whose image_one Uri must hold the path
        // /jpg/p2 for picture p2.
        val preview = nextIntent()!!
        assertEquals(ImagePreviewActivity::class.java.name, preview.component!!.className)
        assertTrue(preview.getParcelableExtra<Uri>("image_one").toString().contains("/jpg/p2"))
    }

    @Test
    fun m3_signInWithCameraPhoto() {
        val main = login()
        // Robolectric's package manager knows no camera by default, so an activity is registered
        // for ACTION_IMAGE_CAPTURE to let the capture intent resolve.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
        main.findViewById<View>(R.id.fab).performClick()
        val a = follow() as FmSigningActivity
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ll_info).visibility)
        a.findViewById<View>(R.id.btn_signin).performClick()
        val camera = shadowOf(a).nextStartedActivityForResult.intent
        app.contentResolver.openOutputStream(camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!)!!.use { File(photo().path!!).inputStream().copyTo(it) } // 相机写入给它的 Uri
        // The result carries null data, since a camera that wrote to EXTRA_OUTPUT returns the
        // picture through that Uri.
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null)
        assertTrue(waitFor { a.isFinishing })
        val sign = stored("sign", "user", "u1")!!
        assertEquals("1", sign.get("type").asString)
        assertTrue(FarmServer.images.containsKey(sign.get("pic").asString))
        // Type 1 marks a sign-in, and the latitude must lie within 0.01 of 20.02.
        assertEquals(20.02, sign.get("locationLat").asDouble, 0.01)
    }
}
