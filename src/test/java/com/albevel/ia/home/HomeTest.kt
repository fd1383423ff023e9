package com.albevel.ia.home

import android.location.Location
import android.location.LocationManager
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.albevel.ia.Harness
import com.albevel.ia.R
import com.albevel.ia.fm.FmMainActivity
import com.albevel.ia.fm.ui.master.FmMasterFragment
import com.albevel.ia.stub.FarmServer
import com.albevel.ia.ui.RealPlayerActivity
import com.google.gson.JsonParser
import com.albevel.ia.data.vo.Envm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Date
import java.io.ByteArrayOutputStream
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class HomeTest : Harness() {
    private fun home() = login() as FmMainActivity

    @Test
    fun h1WeatherNowAndForecast() {
        val main = home()
        assertTrue(waitFor { main.findViewById<TextView>(R.id.weather_city).text == "海口" })
        assertEquals("28°", main.findViewById<TextView>(R.id.weather_tmp).text.toString())
        assertEquals("湿度：80%    降水量：0.0", main.findViewById<TextView>(R.id.weather_info).text.toString())
        val rv = main.findViewById<RecyclerView>(R.id.weather_forecast)
        assertTrue(waitFor { rv.adapter!!.itemCount == 3 })
        rv.measure(0, 0); rv.layout(0, 0, 1000, 1000)
        assertTrue(texts(rv).contains("温度：24~31°   风力：1-2级    降雨量：0.0"))
    }

    @Test
    fun h1WeatherFollowsTheDeviceLocation() {
        val lm = app.getSystemService(LocationManager::class.java)
        for (p in listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER))
            shadowOf(lm).setLastKnownLocation(p, Location(p).apply { latitude = 45.75; longitude = 126.63 }) // 哈尔滨
        val main = home()
        assertTrue(waitFor { main.findViewById<TextView>(R.id.weather_city).text == "哈尔滨" })
        assertEquals("-18°", main.findViewById<TextView>(R.id.weather_tmp).text.toString())
        val rv = main.findViewById<RecyclerView>(R.id.weather_forecast)
        assertTrue(waitFor { rv.adapter!!.itemCount == 3 })
        rv.measure(0, 0); rv.layout(0, 0, 1000, 1000)
        assertTrue(texts(rv).contains("温度：-24~-12°   风力：3-4级    降雨量：0.4"))
    }

    @Test
    fun h2BannerNoticesAndQuickLinks() {
        val main = home()
        val pager = main.findViewById<View>(R.id.banner).let { b -> (0 until (b as android.view.ViewGroup).childCount).map { b.getChildAt(it) }.first { it is ViewPager } as ViewPager }
        assertEquals(2, pager.adapter!!.count)
        assertTrue(texts(main.findViewById(R.id.notice_dyn)).any { it.startsWith("市场化改革") })
        val links = mapOf(R.id.ll_work to "manage.FmWorkActivity", R.id.ll_field to "manage.FmFieldDetailActivity",
            R.id.ll_attend to "manage.FmSignActivity", R.id.ll_temp_worker to "record.FmOutcomeCasualActivity",
            R.id.ll_outcome_purchase to "record.FmOutcomeWareInActivity", R.id.ll_payment to "record.FmOutcomeSpecialActivity",
            R.id.ll_sale to "record.FmIncomeSaleActivity", R.id.ll_income to "record.FmIncomeOtherActivity",
            R.id.ll_incoming to "account.FmAccountIncomingActivity", R.id.ll_paying to "account.FmAccountPayingActivity")
        for ((id, cls) in links) {
            main.findViewById<View>(id).performClick()
            assertEquals("com.albevel.ia.fm.ui.$cls", nextIntent()!!.component!!.className)
        }
    }

    @Test
    fun h3CameraButtonOneSeveralNone() {
        val main = home()
        main.findViewById<View>(R.id.iv_video).performClick()
        val i = nextIntent()!!
        assertEquals(RealPlayerActivity::class.java.name, i.component!!.className)
        assertEquals("rtsp://admin:12345@127.0.0.1:8554/1", i.getStringExtra("url"))
        assertEquals("1", i.getStringExtra("no"))
        assertEquals(5, i.getIntExtra("minute", 0))
        assertEquals("1", i.getStringExtra("ptz"))

        FarmServer.list("envm").add(JsonParser.parseString("""{"id":"e9","farm":"f1","name":"二号","no":"9"}""").asJsonObject)
        main.findViewById<View>(R.id.iv_video).performClick()
        assertTrue(waitFor { main.supportFragmentManager.fragments.any { it is FmMasterFragment } })

        main.findViewById<View>(R.id.ll_tab0).performClick()
        FarmServer.list("envm").clear()
        waitFor(2) { false }
        main.findViewById<View>(R.id.iv_video).performClick()
        assertTrue(waitFor { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message == "您还没有安装监控设备" } == true })
    }

    @Test
    fun cameraReplyAfterLeavingHomeOpensNothing() {
        val main = home()
        main.findViewById<View>(R.id.iv_video).performClick()
        main.findViewById<View>(R.id.ll_tab1).performClick() // 应答到达前切到管理页
        main.supportFragmentManager.executePendingTransactions()
        waitFor(2) { false }
        assertTrue(RealPlayerActivity::class.java.name !in startedScreens())
    }

    @Test
    fun oneCameraWithoutHostIsNotPlayed() {
        FarmServer.find("envm", "e1")!!.remove("msHost")
        val main = home()
        main.findViewById<View>(R.id.iv_video).performClick()
        assertTrue(waitFor { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message == "未能解析您的监控设备品牌" } == true })
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun h5WorkLogFiltersAndOpens() {
        val today = SimpleDateFormat("yyyy-MM-dd").format(Date())
        for (n in 1..4) FarmServer.list("work").add(JsonParser.parseString(
            """{"id":"wk$n","farm":"f1","user":"u1","land":"l1","itemName":"施肥$n","stime":"$today 0$n:00:00","status":"2"}""").asJsonObject)
        val main = home()
        main.findViewById<View>(R.id.iv_log).performClick()
        val log = follow()
        val rv = log.findViewById<RecyclerView>(R.id.rv_data)
        assertTrue(waitFor { rv.adapter!!.itemCount == 1 })
        rv.measure(0, 0); rv.layout(0, 0, 1000, 2000)
        assertTrue(texts(rv).containsAll(listOf("张农", "更多", "施肥4", "一号地", "已完成")))
        rv.findViewById<View>(R.id.ll_log1).performClick()
        val work = nextIntent()!!
        assertEquals("com.albevel.ia.fm.ui.manage.FmWorkViewActivity", work.component!!.className)
        assertEquals("wk4", work.getStringExtra("id"))
        rv.findViewById<View>(R.id.tv_more).performClick()
        val more = follow()
        val all = more.findViewById<RecyclerView>(R.id.rv_data)
        assertEquals(4, all.adapter!!.itemCount)
        assertTrue(texts(more.window.decorView).contains("张农-工作日志"))

        type(log, R.id.et_text, "施肥2")
        log.findViewById<View>(R.id.btn_search).performClick()
        assertTrue(waitFor { rv.measure(0, 0); rv.layout(0, 0, 1000, 2000); texts(rv).contains("施肥2") && !texts(rv).contains("施肥4") })
        val sp = log.findViewById<Spinner>(R.id.sp_land)
        assertTrue(waitFor { sp.adapter.count == 3 })
        sp.setSelection(2) // 二号地
        assertTrue(waitFor { sp.measure(0, 0); sp.layout(0, 0, 300, 100); rv.adapter!!.itemCount == 0 })
    }

    @Test
    fun h6MemoOpens() {
        val main = home()
        main.findViewById<View>(R.id.iv_memo).performClick()
        assertTrue(texts(follow().window.decorView).contains("备忘录"))
    }

    @Test
    fun stationRowsWithoutAPictureShowNone() {
        FarmServer.images["envm1"] = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        for (n in 2..30) FarmServer.list("envm").add(JsonParser.parseString("""{"id":"s$n","farm":"f1","landName":"一号地","name":"站$n","no":"$n","seq":$n}""").asJsonObject)
        val main = home()
        main.findViewById<View>(R.id.ll_master).performClick()
        assertTrue(waitFor { main.findViewById<RecyclerView>(R.id.rv_data)?.adapter?.itemCount == 30 })
        val rv = main.findViewById<RecyclerView>(R.id.rv_data)
        val exactly = { px: Int -> View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY) }
        rv.measure(exactly(1000), exactly(400)); rv.layout(0, 0, 1000, 400)
        assertTrue(waitFor { rv.getChildAt(0).findViewById<ImageView>(R.id.iv_pic).drawable != null })
        repeat(60) { // 上滑：移出的行被复用到新行
            rv.scrollBy(0, 40)
            for (i in 0 until rv.childCount) rv.getChildAt(i).let { row ->
                if ((row.tag as Envm).pic.isNullOrEmpty()) assertNull((row.tag as Envm).name, row.findViewById<ImageView>(R.id.iv_pic).drawable)
            }
        }
    }

    @Test
    fun h7MasterTabListsStationsAndPlays() {
        val main = home()
        main.findViewById<View>(R.id.ll_master).performClick()
        assertTrue(waitFor { main.findViewById<RecyclerView>(R.id.rv_data)?.adapter?.itemCount == 1 })
        val rv = main.findViewById<RecyclerView>(R.id.rv_data)
        rv.measure(0, 0); rv.layout(0, 0, 1000, 2000)
        val shown = texts(rv)
        for (t in listOf("1. 一号地-一号监控站", "2024-05-01 10:00:00", "28.5 ℃", "76.0", "3级", "2310.5 ℃", "1.2 mm", "26.1 ℃", "35.2"))
            assertTrue(t, shown.contains(t))
        rv.findViewById<View>(R.id.btn_play).performClick()
        val i = nextIntent()!!
        assertEquals(RealPlayerActivity::class.java.name, i.component!!.className)
        assertEquals("rtsp://admin:12345@127.0.0.1:8554/1", i.getStringExtra("url"))
    }
}
