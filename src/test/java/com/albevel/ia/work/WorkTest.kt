/*
 * Drives the work-entry flow end to end through the UI. fill goes from the main screen into
 * FmWorkActivity, fills the form and presses save, then returns both activities. The first test
 * goes back to the main screen to open the log, then a log row, then FmWorkViewActivity, and
 * compares the shown fields with what was typed. The other tests only check whether the work
 * screen finishes or stays open.
 */
package com.albevel.ia.work

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.albevel.ia.Harness
import com.albevel.ia.R
import com.albevel.ia.fm.ui.manage.FmWorkActivity
import com.albevel.ia.fm.ui.manage.FmWorkViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/* 作业登记：地块、作物、作业项、资源投入，保存后从工作日志查看 */
class WorkTest : Harness() {

    /* 从首页“作业”进入，选一号地、播种，投入农药 num 瓶（单价 price） */
    private fun fill(num: String, price: String? = null): Pair<Activity, FmWorkActivity> {
        val main = login()
        // The entry is waited for before clicking; calling performClick on a view that
        // findViewById has not found yet would throw.
        assertTrue(waitFor { main.findViewById<View>(R.id.ll_work) != null })
        main.findViewById<View>(R.id.ll_work).performClick()
        val work = follow() as FmWorkActivity
        val spLand = work.findViewById<Spinner>(R.id.sp_land)
        val spItem = work.findViewById<Spinner>(R.id.sp_item)
        // Position 0 of each spinner is never picked, so both must list at least one more entry
        // before setSelection(1).
        assertTrue(waitFor { spLand.count > 1 && spItem.count > 1 })
        spLand.setSelection(1)
        spItem.setSelection(1)
        // Choosing the land is expected to tick the first crop box by itself, and the test relies
        // on that.
        assertTrue(waitFor { work.findViewById<CheckBox>(R.id.cb_crop1).isChecked })
        type(work, R.id.et_wn, "3")
        type(work, R.id.et_wu, "亩")
        (work.findViewById<ViewGroup>(R.id.ll_res)).getChildAt(0).performClick()
        val rv = work.findViewById<RecyclerView>(R.id.rv_resource)
        // The resource row must already show the unit 瓶 before a quantity is typed into it.
        assertTrue(waitFor { rv.childCount == 1 && rv.getChildAt(0).findViewById<TextView>(R.id.tv_mu).text == "瓶" })
        rv.getChildAt(0).findViewById<EditText>(R.id.et_num).setText(num)
        price?.let { rv.getChildAt(0).findViewById<EditText>(R.id.et_price).setText(it) }
        work.findViewById<View>(R.id.btn_save).performClick()
        return main to work
    }

    @Test
    fun w5_recordWorkThenViewFromLog() {
        val (main, work) = fill("2")
        // The work screen finishing is taken as the sign that the save went through.
        assertTrue(waitFor { work.isFinishing })

        main.findViewById<View>(R.id.iv_log).performClick()
        val log = follow()
        assertTrue(waitFor { texts(log.window.decorView).contains("播种") })
        val rv = log.findViewById<RecyclerView>(R.id.rv_data)
        rv.getChildAt(0).findViewById<View>(R.id.ll_log1).performClick()
        val view = follow() as FmWorkViewActivity
        assertTrue(waitFor { view.findViewById<TextView>(R.id.tv_work_item).text == "播种" })
        assertEquals("一号地", view.findViewById<TextView>(R.id.tv_land).text)
        assertEquals("水稻", view.findViewById<TextView>(R.id.tv_crop).text)
        // The 3 typed into et_wn comes back as 3.0 followed by the unit.
        assertEquals("3.0 亩", view.findViewById<TextView>(R.id.tv_wn).text)
        assertEquals("张农", view.findViewById<TextView>(R.id.tv_eu).text)
        assertTrue(waitFor { texts(view.findViewById(R.id.ll_resource)).containsAll(listOf("农药", "吡虫啉", "2.0 瓶")) })
    }

    /* 资源单价只输了小数点：照常保存 */
    @Test
    fun barePointPriceIsSaved() {
        val (_, work) = fill("2", price = ".")
        assertTrue(waitFor { work.isFinishing })
    }

    @Test
    fun resourceBeyondStockIsRefused() {
        val (_, work) = fill("25")
        // 25 bottles are more than the stock holds, so save is refused with a toast naming the
        // item and the screen stays open.
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "库存不足：吡虫啉" })
        assertFalse(work.isFinishing)
    }
}
