/*
 * Fills each of the five record forms opened from home shortcuts, submits through the confirm
 * dialog and checks what the stub stored by reading back the single row. Amounts are derived on
 * screen from price and quantity and checked before saving, e.g. 2.5 × 40 = 100.00. Purchase tests
 * also read the ware table to see stock added per name and unit. One test repeats two saves under
 * a comma-decimal locale, and the last walks the validation messages that block a save.
 */
package com.albevel.ia.account

import android.view.View
import android.widget.Spinner
import android.widget.TextView
import com.albevel.ia.R
import com.albevel.ia.fm.ui.record.FmIncomeOtherActivity
import com.albevel.ia.fm.ui.record.FmIncomeSaleActivity
import com.albevel.ia.fm.ui.record.FmOutcomeCasualActivity
import com.albevel.ia.fm.ui.record.FmOutcomeSpecialActivity
import com.albevel.ia.fm.ui.record.FmOutcomeWareInActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Locale

/* A4-A8：五张记账单，从主页快捷入口打开，填写、提交，服务端存下记录 */
class RecordTest : AccountBase() {
    /**
     * single fails unless exactly one row was stored; missing keys come out as null, and values
     * are read as strings, so a number shows as 300.0 or 300 depending on how it was stored.
     */
    private fun fields(table: String, vararg keys: String) = rows(table).single().let { r -> keys.map { r[it]?.asString } }

    @Test
    fun saleIncome() {
        val a = fromHome<FmIncomeSaleActivity>(R.id.ll_sale)
        pickUser(a)
        type(a, R.id.et_product, "香蕉"); type(a, R.id.et_price, "2.5"); type(a, R.id.number, "40")
        type(a, R.id.et_user, "李老板"); type(a, R.id.et_concat, "13900000000")
        // Item 1 is expected to be saved as payType 1.
        a.findViewById<Spinner>(R.id.sp_payType).setSelection(1)
        // Waits for the grade spinner to fill asynchronously, since the saved level is checked as
        // 一级 without being chosen.
        assertTrue(waitFor { a.findViewById<Spinner>(R.id.sp_grade).count > 0 })
        // 2.5 × 40 = 100, shown with two decimals.
        assertEquals("100.00", a.findViewById<TextView>(R.id.et_amount).text.toString())
        submit(a)
        assertEquals("添加成功", toast())
        // The handler is stored as the id u1 of the picked name, and the customer is the text from
        // et_user.
        assertEquals(listOf("香蕉", "1", "一级", "u1", "李老板"), fields("income/sale", "product", "payType", "level", "user", "customer"))
    }

    @Test
    fun otherIncome() {
        val a = fromHome<FmIncomeOtherActivity>(R.id.ll_income)
        // On this form the handler chooser opens from paying_user instead of the default tv_user.
        type(a, R.id.et_thing, "场地租金"); pickUser(a, tv = R.id.paying_user)
        type(a, R.id.et_price, "300"); type(a, R.id.et_customer, "赵六"); type(a, R.id.et_concat, "13700000000")
        submit(a)
        // With no pay type chosen the record stores 0; the amount typed as 300 reads back as
        // 300.0.
        assertEquals(listOf("场地租金", "300.0", "0", "u1"), fields("income/other", "content", "amount", "payType", "user"))
    }

    @Test
    fun casualLabour() {
        val a = fromHome<FmOutcomeCasualActivity>(R.id.ll_temp_worker)
        pickUser(a)
        type(a, R.id.et_payName, "王五"); type(a, R.id.et_price, "150"); type(a, R.id.et_num, "2"); type(a, R.id.et_content, "除草")
        // 150 × 2 = 300, shown without decimals, unlike the sale form.
        assertEquals("300", a.findViewById<TextView>(R.id.et_amount).text.toString())
        submit(a)
        assertEquals(listOf("王五", "300", "1", "除草"), fields("outcome/casual", "payName", "amount", "payType", "content"))
    }

    @Test
    fun specialPayment() {
        val a = fromHome<FmOutcomeSpecialActivity>(R.id.ll_payment)
        pickUser(a)
        type(a, R.id.et_payName, "电力公司"); type(a, R.id.et_content, "电费"); type(a, R.id.et_amount, "500")
        // Item 2 is expected to be saved as payType 2.
        a.findViewById<Spinner>(R.id.sp_payType).setSelection(2)
        submit(a)
        assertEquals(listOf("电力公司", "电费", "500", "2"), fields("outcome/special", "name", "content", "amount", "payType"))
    }

    /* 采购表单：经办人张农，化肥“复合肥”，填单位、单价、数量 */
    private fun purchase(mu: String, price: String, num: String) = fromHome<FmOutcomeWareInActivity>(R.id.ll_outcome_purchase).also { a ->
        pickUser(a)
        // The check below expects item 1 of the type spinner to be saved as type 02.
        a.findViewById<Spinner>(R.id.sp_type).setSelection(1)
        type(a, R.id.et_name, "复合肥"); type(a, R.id.et_mu, mu); type(a, R.id.et_price, price); type(a, R.id.et_num, num)
    }

    @Test
    fun purchaseStocksTheWareIn() {
        val a = purchase("袋", "120", "10")
        // 120 × 10 = 1200.00.
        assertEquals("1200.00", a.findViewById<TextView>(R.id.et_amount).text.toString())
        // singleOrNull gives null, and so 0.0, when no 复合肥 row exists or when several do.
        val stock = { rows("ware").singleOrNull { it["name"].asString == "复合肥" }?.get("inventory")?.asDouble ?: 0.0 }
        val before = stock()
        submit(a)
        assertEquals(listOf("复合肥", "02", "1200.0", "0", "u1"), fields("wareOpt", "name", "type", "amount", "payType", "pUser"))
        // Buying 10 raises the stock by exactly 10 over its value before the save.
        assertEquals(before + 10, stock(), 0.0)
    }

    @Test
    fun purchaseInAnotherUnitIsItsOwnWare() {
        submit(purchase("包", "30", "6"))
        val stock = rows("ware").filter { it["name"].asString == "复合肥" }.associate { it["mu"].asString to it["inventory"].asDouble }
        // The 包 purchase gets its own row with 6, while the 复合肥 row in 袋, already in the stub,
        // stays at 50.0.
        assertEquals(mapOf("袋" to 50.0, "包" to 6.0), stock)
        assertEquals(listOf("包", "6"), fields("wareOpt", "mu", "num"))
    }

    @Test
    fun amountsSaveUnderACommaDecimalLocale() {
        val was = Locale.getDefault()
        // The default locale is switched for the whole test and restored in finally, so later
        // tests keep the original locale.
        Locale.setDefault(Locale.GERMANY)
        try {
            submit(purchase("袋", "120", "10"))
            // The saved amount must parse as 1200.0 even though GERMANY uses a comma as its
            // decimal separator.
            assertEquals(1200.0, rows("wareOpt").single()["amount"].asDouble, 0.0)
            val s = fromHome<FmIncomeSaleActivity>(R.id.ll_sale)
            pickUser(s)
            type(s, R.id.et_product, "香蕉"); type(s, R.id.et_price, "2.5"); type(s, R.id.number, "40")
            type(s, R.id.et_user, "李老板"); type(s, R.id.et_concat, "13900000000")
            assertTrue(waitFor { s.findViewById<Spinner>(R.id.sp_grade).count > 0 })
            submit(s)
            // 2.5 × 40 = 100.0, again parsed regardless of the locale.
            assertEquals(100.0, rows("income/sale").single()["amount"].asDouble, 0.0)
        } finally {
            Locale.setDefault(was)
        }
    }

    @Test
    fun formChecksStopTheSave() {
        val a = fromHome<FmOutcomeWareInActivity>(R.id.ll_outcome_purchase)
        // Each call clicks save and returns the latest alert's message, so each check sees the
        // first failing field at that point.
        val says = { a.findViewById<View>(R.id.btn_save).performClick(); dialogSays() }
        assertEquals("请选择经办人", says())
        pickUser(a); assertEquals("请输入物品名称", says())
        type(a, R.id.et_name, "复合肥"); assertEquals("请输入计量单位", says())
        // A lone "." is not a price, so the price check fails even though text is present.
        type(a, R.id.et_mu, "袋"); type(a, R.id.et_price, "."); assertEquals("请输入单价", says())
        val s = fromHome<FmIncomeSaleActivity>(R.id.ll_sale)
        pickUser(s); s.findViewById<View>(R.id.btn_save).performClick()
        assertEquals("请输入产品名", dialogSays())
        type(s, R.id.et_product, "香蕉"); type(s, R.id.et_price, "."); s.findViewById<View>(R.id.btn_save).performClick()
        assertEquals("请输入单价", dialogSays())
        // Neither rejected form reached the server.
        assertTrue(rows("wareOpt").isEmpty() && rows("income/sale").isEmpty())
    }
}
