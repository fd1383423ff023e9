package com.albevel.ia.land

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.albevel.ia.Harness
import com.albevel.ia.R
import com.albevel.ia.data.model.Land
import com.albevel.ia.fm.ui.manage.FmLandActivity
import com.albevel.ia.fm.ui.manage.FmLandDetailGgActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.osmdroid.views.MapView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Locale

/* 地块：列表、新增地块（地图圈地、面积、保存）、编辑 */
class LandTest : Harness() {

    private fun openLands(): FmLandActivity {
        val main = login()
        main.findViewById<View>(R.id.ll_tab1).performClick()
        waitFor { main.findViewById<View>(R.id.btn_land) != null }
        main.findViewById<View>(R.id.btn_land).performClick()
        return follow() as FmLandActivity
    }

    private fun names(a: FmLandActivity): List<String> {
        val rv = a.findViewById<RecyclerView>(R.id.rv_data)
        return (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.tv_text).text.toString() }
    }

    /* 在地图上点一下（手指按下、抬起，等单击确认） */
    private fun tap(map: MapView, x: Float, y: Float) {
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        map.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0))
        later(400)
    }

    private fun newLand(lands: FmLandActivity): Pair<FmLandDetailGgActivity, android.content.Intent> {
        lands.findViewById<View>(R.id.btn_add).performClick()
        val started = shadowOf(lands).nextStartedActivityForResult
        val land = started.intent.getParcelableExtra<Land>("land")!!
        assertEquals("f1", land.farm)
        val editor = open<FmLandDetailGgActivity>(started.intent)
        assertTrue(waitFor { editor.findViewById<Spinner>(R.id.sp_land_crop1).count > 1 })
        return editor to started.intent
    }

    @Test
    fun w4_drawNewLandAndSave() {
        val lands = openLands()
        assertTrue(waitFor { names(lands).containsAll(listOf("一号地", "二号地")) })
        val (editor, intent) = newLand(lands)
        assertEquals(View.GONE, editor.findViewById<View>(R.id.page_detail).visibility)

        editor.findViewById<View>(R.id.btn_draw).performClick()
        val map = editor.findViewById<MapView>(R.id.map_view)
        tap(map, 100f, 100f); tap(map, 200f, 100f); tap(map, 200f, 200f); tap(map, 100f, 200f)
        val area = editor.findViewById<TextView>(R.id.tv_area).text.toString()
        assertTrue(area, area.endsWith("亩") && area != "0.00亩")

        editor.findViewById<View>(R.id.btn_finish).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        later(100)
        assertEquals(View.VISIBLE, editor.findViewById<View>(R.id.page_detail).visibility)
        // 圈地截图上传后显示在详情页
        assertTrue(waitFor(8) { editor.findViewById<android.widget.ImageView>(R.id.iv_map_img).drawable != null })
        val sqm = editor.findViewById<TextView>(R.id.tv_land_area).text.toString().toInt()
        assertEquals("%.2f".format(sqm * 15.0 / 10000), editor.findViewById<EditText>(R.id.et_land_rarea).text.toString())

        type(editor, R.id.et_land_name, "三号地")
        editor.findViewById<Spinner>(R.id.sp_land_crop1).setSelection(3)
        editor.findViewById<View>(R.id.btn_save).performClick()
        assertTrue(waitFor { editor.isFinishing })
        shadowOf(lands).receiveResult(intent, shadowOf(editor).resultCode, null)
        assertTrue(waitFor { "三号地" in names(lands) })

        // 再次打开：面积与作物保存了
        val rv = lands.findViewById<RecyclerView>(R.id.rv_data)
        (0 until rv.childCount).map { rv.getChildAt(it) }.first { it.findViewById<TextView>(R.id.tv_text).text == "三号地" }
            .findViewById<View>(R.id.iv_img).performClick()
        val again = open<FmLandDetailGgActivity>(shadowOf(lands).nextStartedActivityForResult.intent)
        assertEquals(sqm.toString(), again.findViewById<TextView>(R.id.tv_land_area).text.toString())
        assertTrue(waitFor { again.findViewById<Spinner>(R.id.sp_land_crop1).selectedItem.toString() == "荔枝" })
    }

    @Test
    fun redrawnEmptyMapCannotBeFinished() {
        val (editor, _) = newLand(openLands())
        editor.findViewById<View>(R.id.btn_draw).performClick()
        val map = editor.findViewById<MapView>(R.id.map_view)
        tap(map, 100f, 100f); tap(map, 200f, 100f); tap(map, 200f, 200f)
        // 重新圈地：地图清空
        editor.findViewById<View>(R.id.btn_draw).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        later(100)
        editor.findViewById<View>(R.id.btn_finish).performClick()
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("请先圈地！", shadowOf(alert).message.toString())
    }

    /* 翻亩面积：逗号作小数点的设备上，填入的面积仍能读回；只输了小数点：提示输入有误，不保存 */
    @Test
    fun reAreaBarePointIsAnInputError() {
        val was = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)
        try {
            val lands = openLands()
            assertTrue(waitFor { "一号地" in names(lands) })
            lands.findViewById<RecyclerView>(R.id.rv_data).getChildAt(0).findViewById<View>(R.id.iv_img).performClick()
            val editor = open<FmLandDetailGgActivity>(shadowOf(lands).nextStartedActivityForResult.intent)
            assertEquals("12.60", editor.findViewById<EditText>(R.id.et_land_rarea).text.toString())
            type(editor, R.id.et_land_rarea, ".")
            editor.findViewById<View>(R.id.btn_save).performClick()
            assertEquals("翻亩面积请输入数字", editor.findViewById<EditText>(R.id.et_land_rarea).error?.toString())
            assertFalse(editor.isFinishing)
        } finally {
            Locale.setDefault(was)
        }
    }

    @Test
    fun cropPickSurvivesPhotoPicker() {
        val lands = openLands()
        assertTrue(waitFor { "一号地" in names(lands) })
        lands.findViewById<RecyclerView>(R.id.rv_data).getChildAt(0).findViewById<View>(R.id.iv_img).performClick()
        val editor = Robolectric.buildActivity(FmLandDetailGgActivity::class.java, shadowOf(lands).nextStartedActivityForResult.intent).setup()
        val crop1 = editor.get().findViewById<Spinner>(R.id.sp_land_crop1)
        assertTrue(waitFor { crop1.selectedItem?.toString() == "水稻" })
        crop1.setSelection(3)
        // 选照片：界面离开又回来
        editor.get().findViewById<View>(R.id.ll_detail_upload).performClick()
        editor.pause().stop().restart().start().resume()
        waitFor(2) { false }
        assertEquals("荔枝", crop1.selectedItem.toString())
    }
}
