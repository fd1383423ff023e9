/*
 * Tests the store screens: the item list per type, adding and deleting items, and stock in, out
 * and check through a popup. It also covers the item detail with its in and out history. Helpers
 * find rows by exact item name, read the inventory text, confirm the latest dialog, and find the
 * popup among the window manager's views. Each test opens the store from the manage tab, where the
 * seeded item 吡虫啉 is expected to start at 20 瓶.
 */
package com.albevel.ia.store

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.albevel.ia.Harness
import com.albevel.ia.R
import com.albevel.ia.fm.ui.manage.FmStoreActivity
import com.albevel.ia.fm.ui.manage.FmWareActivity
import com.albevel.ia.fm.ui.manage.FmWareDetailActivity
import com.albevel.ia.fm.ui.manage.FmWareHistActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.ShadowToast

/* 仓库：物品列表、新增、删除、出入库与盘库、物品详情与出入库记录 */
class StoreTest : Harness() {

    private fun openStore(): FmStoreActivity {
        val main = login()
        main.findViewById<View>(R.id.ll_tab1).performClick()
        waitFor { main.findViewById<View>(R.id.btn_storage) != null }
        main.findViewById<View>(R.id.btn_storage).performClick()
        return follow() as FmStoreActivity
    }

    /**
     * Only children laid out by the RecyclerView are returned; rv_data is the default list.
     */
    private fun rows(a: Activity, id: Int = R.id.rv_data): List<View> {
        val rv = a.findViewById<RecyclerView>(id)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /**
     * Unlike the manage tests' substring match, the name must equal the tv_name text exactly, and
     * rows without tv_name never match.
     */
    private fun row(a: Activity, name: String): View? =
        rows(a).find { it.findViewById<TextView>(R.id.tv_name)?.text == name }

    /**
     * The text includes the unit, for example "25 瓶". It is null when the row or its field is
     * missing.
     */
    private fun inventory(a: Activity, name: String) = row(a, name)?.findViewById<TextView>(R.id.tv_inventory)?.text?.toString()

    /**
     * Clicks the positive button of the newest dialog, which must be an AlertDialog.
     */
    private fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    /* 弹出的入库/出库窗 */
    private fun popup(a: Activity): View? =
        Shadow.extract<ShadowWindowManagerImpl>(a.windowManager).views.lastOrNull { it.findViewById<View>(R.id.iv_close) != null }

    /* 在行上点按钮，弹窗里填数量并保存 */
    private fun stock(store: Activity, name: String, button: Int, num: String, price: String? = null) {
        row(store, name)!!.findViewById<View>(button).performClick()
        val pop = popup(store)!!
        pop.findViewById<EditText>(R.id.et_num).setText(num)
        price?.let { pop.findViewById<EditText>(R.id.et_price).setText(it) }
        pop.findViewById<View>(R.id.btn_save).performClick()
        // The wait ends when the popup closes after a save or when a toast appears, as when stock
        // out is refused.
        waitFor { popup(store) == null || ShadowToast.getTextOfLatestToast() != null }
    }

    @Test
    fun w1_listPerTypeAddAndDelete() {
        val store = openStore()
        assertTrue(waitFor { row(store, "吡虫啉") != null })
        // The second type tab is expected to list 复合肥 and hide 吡虫啉.
        store.findViewById<ViewGroup>(R.id.ll_type).getChildAt(1).performClick() // 化肥
        assertTrue(waitFor { row(store, "复合肥") != null && row(store, "吡虫啉") == null })

        store.findViewById<View>(R.id.btn_add).performClick()
        val intent = shadowOf(store).nextStartedActivityForResult
        // The add intent carries the chosen type: 02 for the second tab.
        assertEquals("02", intent.intent.getStringExtra("type"))
        val form = open<FmWareActivity>(intent.intent)
        assertTrue(waitFor { form.findViewById<Spinner>(R.id.sp_category).count > 0 && form.findViewById<Spinner>(R.id.sp_mu).count > 0 })
        type(form, R.id.et_name, "尿素")
        form.findViewById<View>(R.id.btn_save).performClick()
        assertTrue(waitFor { form.isFinishing })
        // The form's result code is handed back with no data. The list is then expected to show
        // the new item at 0 袋.
        shadowOf(store).receiveResult(intent.intent, shadowOf(form).resultCode, null)
        assertTrue(waitFor { row(store, "尿素") != null })
        assertEquals("0 袋", inventory(store, "尿素"))

        row(store, "尿素")!!.findViewById<View>(R.id.btn_del).performClick()
        confirm()
        assertTrue(waitFor { row(store, "尿素") == null && row(store, "复合肥") != null })
    }

    @Test
    fun w2_detailAndHistoryWithDates() {
        val store = openStore()
        assertTrue(waitFor { row(store, "吡虫啉") != null })
        // Stocking in 5 at 12 each takes the inventory from 20 to 25, which the detail screen
        // shows without a unit.
        stock(store, "吡虫啉", R.id.btn_in, "5", "12")
        row(store, "吡虫啉")!!.performClick()
        val detail = follow() as FmWareDetailActivity
        assertTrue(waitFor { detail.findViewById<TextView>(R.id.tv_inventory).text == "25" })
        assertEquals("农药", detail.findViewById<TextView>(R.id.tv_type).text)

        detail.findViewById<View>(R.id.iv_inout).performClick()
        val hist = follow() as FmWareHistActivity
        // The in history lists the entry as 5 瓶 at 12 元, with an amount of 60 元 from 5 times 12.
        assertTrue(waitFor { rows(hist, R.id.rv_in).any { it.findViewById<TextView>(R.id.tv_num)?.text == "5 瓶" } })
        assertEquals("12 元", rows(hist, R.id.rv_in)[0].findViewById<TextView>(R.id.tv_price).text)
        assertEquals("60 元", rows(hist, R.id.rv_in)[0].findViewById<TextView>(R.id.tv_amount).text)

        // 开始日期选在明天之后：今天的入库不再列出
        hist.findViewById<View>(R.id.tv_date1).performClick()
        val picker = ShadowDialog.getLatestDialog() as android.app.DatePickerDialog
        // DatePickerDialog months start at 0, so 0 is January and the field reads 2099-01-01.
        picker.updateDate(2099, 0, 1)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        later(100)
        hist.findViewById<View>(R.id.iv_search).performClick()
        // After the search, no row of the in list may have tv_num, though the list may still hold
        // other children.
        assertTrue(waitFor { rows(hist, R.id.rv_in).none { it.findViewById<TextView>(R.id.tv_num) != null } })
        // 切到出库再切回入库，所选日期仍在
        hist.findViewById<View>(R.id.ll_out).performClick()
        hist.findViewById<View>(R.id.ll_in).performClick()
        // Switching to out and back must not reset the chosen start date.
        assertEquals("2099-01-01", hist.findViewById<TextView>(R.id.tv_date1).text.toString())
    }

    @Test
    fun w3_stockInOutAndCheckChangeInventory() {
        val store = openStore()
        assertTrue(waitFor { row(store, "吡虫啉") != null })
        // Stock in adds and stock out subtracts: 20 + 5 = 25, then 25 − 3 = 22. Check sets the
        // count itself, so 30 gives 30.
        stock(store, "吡虫啉", R.id.btn_in, "5")
        assertTrue(waitFor { inventory(store, "吡虫啉") == "25 瓶" })
        stock(store, "吡虫啉", R.id.btn_out, "3")
        assertTrue(waitFor { inventory(store, "吡虫啉") == "22 瓶" })
        stock(store, "吡虫啉", R.id.btn_check, "30")
        assertTrue(waitFor { inventory(store, "吡虫啉") == "30 瓶" })
    }

    /* 数量、单价只输了小数点：提示输入有误，不保存 */
    @Test
    fun barePointIsAnInputError() {
        val store = openStore()
        assertTrue(waitFor { row(store, "吡虫啉") != null })
        row(store, "吡虫啉")!!.findViewById<View>(R.id.btn_in).performClick()
        val pop = popup(store)!!
        val num = pop.findViewById<EditText>(R.id.et_num)
        val price = pop.findViewById<EditText>(R.id.et_price)
        num.setText(".")
        pop.findViewById<View>(R.id.btn_save).performClick()
        // A bare point is refused with an error on its field: first for quantity, then for price
        // once the quantity is valid.
        assertEquals("请输入数量", num.error?.toString())
        num.setText("5"); price.setText(".")
        pop.findViewById<View>(R.id.btn_save).performClick()
        assertEquals("请输入单价", price.error?.toString())
        pop.findViewById<View>(R.id.iv_close).performClick()

        row(store, "吡虫啉")!!.findViewById<View>(R.id.btn_out).performClick()
        val out = popup(store)!!
        out.findViewById<EditText>(R.id.et_num).setText(".")
        out.findViewById<View>(R.id.btn_save).performClick()
        assertEquals("请输入数量", out.findViewById<EditText>(R.id.et_num).error?.toString())
        // Neither refused save changed the stock, which stays at 20 瓶.
        assertEquals("20 瓶", inventory(store, "吡虫啉"))
    }

    @Test
    fun stockOutBeyondInventoryIsRefused() {
        val store = openStore()
        assertTrue(waitFor { row(store, "吡虫啉") != null })
        // Taking out 21 when 20 are held is refused with a toast, while the popup stays open and
        // the inventory is unchanged.
        stock(store, "吡虫啉", R.id.btn_out, "21")
        assertEquals("库存不足", ShadowToast.getTextOfLatestToast())
        assertTrue(popup(store) != null)
        assertEquals("20 瓶", inventory(store, "吡虫啉"))
    }
}
