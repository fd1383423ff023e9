/*
 * Exercises the ledger, confirm-receipt and confirm-payment screens against seeded stub rows.
 * Tests switch tabs, read the summed amount, trigger refresh and load-more on the refresh layout
 * and check the resulting toasts, open a row's detail popup, and filter by handler through the
 * user chooser. Paging checks rely on the shown total growing with each page loaded. Confirm tests
 * read the stub table back to see what the save wrote.
 */
package com.albevel.ia.account

import android.app.Activity
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import com.albevel.ia.R
import com.albevel.ia.fm.ui.account.FmAccountActivity
import com.albevel.ia.fm.ui.account.FmAccountIncomingActivity
import com.albevel.ia.fm.ui.account.FmAccountPayingActivity
import com.albevel.ia.stub.FarmServer
import com.scwang.smart.refresh.layout.api.RefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/* A1-A3：台账、确认收款、确认付款 */
class LedgerTest : AccountBase() {
    /**
     * Content view of the most recent popup window, which is the panel opened by the last row
     * click.
     */
    private fun popup() = shadowOf(app).latestPopupWindow.contentView

    @Test
    fun ledgerTabsFiltersRefreshAndDetails() {
        seed("outcome/casual", """{"id":"c1","payType":"1","payTime":"$today 09:00:00","payName":"王五","content":"除草","amount":300,"user":"u1"}""")
        seed("outcome/special", """{"id":"p1","payType":"2","payTime":"$today 10:00:00","name":"电力公司","content":"电费","amount":500,"user":"u1"}""")
        seed("income/sale", """{"id":"s1","payType":"1","payTime":"$today 11:00:00","product":"香蕉","num":40,"amount":100,"user":"u1"}""")
        val a = fromHome<FmAccountActivity>(R.id.iv_account)
        val refresh = a.findViewById<View>(R.id.swiperefresh) as RefreshLayout
        a.findViewById<View>(R.id.ll_casual).performClick()
        assertTrue(shows(a.findViewById(R.id.rv_casual), "除草"))
        // Only c1 (amount 300) is in the casual tab, so the total reads 300.0.
        assertEquals("300.0", a.findViewById<TextView>(R.id.tv_amount).text.toString())
        refresh.autoRefresh()
        // A refresh that finds nothing new must report that the data is current.
        assertTrue(waitFor { later(100); toast() == "数据已最新" })
        // autoLoadMore returns false while the refresh is still closing, so it is retried with 200
        // ms of clock each round until it starts.
        assertTrue(waitFor { later(200); refresh.autoLoadMore() }) // 下拉刷新收起后才能上拉
        // With every row already on the first page, load-more reports that there is no more data.
        assertTrue(waitFor { later(100); toast() == "暂无更多数据" })
        a.findViewById<View>(R.id.ll_special).performClick()
        assertTrue(shows(a.findViewById(R.id.rv_special), "电费"))
        // Clicking a row opens a popup window rather than a new screen.
        click(a.findViewById(R.id.rv_special), "电费")
        // containsAll compares whole texts, so each of these must be a separate visible text in
        // the popup.
        assertTrue(texts(popup()).containsAll(listOf("电力公司", "张农", "转账", "500")))
        popup().findViewById<View>(R.id.iv_close).performClick()
        // p1 is handled by u1, so filtering by the other user empties the special tab.
        pickUser(a, "李工")
        assertTrue(waitFor { later(50); find(a.findViewById(R.id.rv_special), "电费") == null })
        a.findViewById<View>(R.id.iv_menu).performClick()
        // Calls the listener directly with menu item index 1, which switches the ledger to income,
        // as the header check below confirms.
        ShadowPopupMenu.getLatestPopupMenu().let { shadowOf(it).onMenuItemClickListener.onMenuItemClick(it.menu.getItem(1)) }
        // Filtering by u1 again makes the sale row s1 show.
        pickUser(a, "张农")
        assertTrue(shows(a.findViewById(R.id.rv_sale), "香蕉"))
        assertEquals("收入台账", a.findViewById<TextView>(R.id.tv_headText).text.toString())
    }

    /**
     * w1 is created by u1 (the seed default) but handled by u2, and the two casual rows differ by
     * handler, so both the popup and the filter must use the handler field.
     */
    @Test
    fun ledgerShowsAndFiltersTheHandlerNotTheCreator() { // 张农录入、李工经办
        seed("wareOpt", """{"id":"w1","opt":0,"payType":"1","payTime":"$today 09:00:00","name":"尿素","num":5,"mu":"袋","amount":250,"pUser":"u2","time":"$today"}""")
        seed("outcome/casual", """{"id":"c1","payType":"1","payTime":"$today 09:00:00","payName":"王五","content":"除草","amount":400,"user":"u1"}""")
        seed("outcome/casual", """{"id":"c2","payType":"1","payTime":"$today 10:00:00","payName":"赵六","content":"搬运","amount":540,"user":"u2"}""")
        val a = fromHome<FmAccountActivity>(R.id.iv_account)
        a.findViewById<View>(R.id.ll_ware_in).performClick()
        assertTrue(shows(a.findViewById(R.id.rv_ware_in), "尿素"))
        click(a.findViewById(R.id.rv_ware_in), "尿素")
        // The popup names the handler from pUser u2, not the creator.
        assertEquals("李工", popup().findViewById<TextView>(R.id.tv_user).text.toString())
        popup().findViewById<View>(R.id.iv_close).performClick()
        a.findViewById<View>(R.id.ll_casual).performClick()
        pickUser(a, "张农")
        // Filtering to u1 removes c2, handled by u2.
        assertTrue(waitFor { later(50); find(a.findViewById(R.id.rv_casual), "搬运") == null })
        assertTrue(shows(a.findViewById(R.id.rv_casual), "除草"))
        // Only c1 remains, so the total drops from 400 + 540 = 940 to 400.0.
        assertEquals("400.0", a.findViewById<TextView>(R.id.tv_amount).text.toString())
    }

    /* 一页 100 条，张农 150 条、李工 60 条，每条 1 元：翻过页再改经办人，上拉续的是新条件的下一页 */
    private fun pagesFollowTheFilter(a: Activity, refreshFirst: Boolean) {
        // Layout whose refresh and load-more drive the paging below.
        val layout = a.findViewById<View>(R.id.swiperefresh) as RefreshLayout
        // Polls until the total equals n in Double form, e.g. 150 reads 150.0; with 1 per row this
        // is the number of rows loaded.
        fun sum(n: Int) = assertTrue("$n", waitFor { later(100); a.findViewById<TextView>(R.id.tv_amount).text.toString() == "$n.0" })
        // Retries load-more until the layout accepts it, then waits for the new total.
        fun more(n: Int) { assertTrue(waitFor { later(200); layout.autoLoadMore() }); sum(n) }
        // The first page holds 100 of the 210 rows.
        sum(100)
        // Toasts are cleared first so that a 数据已最新 left by an earlier screen cannot satisfy the
        // wait.
        if (refreshFirst) { ShadowToast.reset(); layout.autoRefresh(); assertTrue(waitFor { later(100); toast() == "数据已最新" }) }
        // The second page brings the total to 200 of 210.
        more(200)
        // Filtering to u1 (150 rows) restarts at 100, and load-more must go on to 150 in that list
        // rather than to the old list's third page.
        pickUser(a, "张农"); sum(100); more(150)
        // Clearing the chooser removes the filter; the list restarts at 100 and reaches 200 again.
        a.findViewById<View>(R.id.tv_user).performClick(); a.findViewById<View>(R.id.btn_user_chosen_clear).performClick() // 所有人
        sum(100); more(200)
    }

    @Test
    fun loadMoreAfterAFilterChangeContinuesTheNewList() {
        // Seeds 210 rows per table with amount 1: rows 1 to 150 are handled by u1 and 151 to 210
        // by u2, and the row lambda adds the handler key and table fields.
        fun many(table: String, row: (String) -> String) = (1..210).forEach { n -> seed(table, "{\"id\":\"r$n\",\"amount\":1,${row(if (n <= 150) "u1" else "u2")}}") }
        many("outcome/casual") { """"payType":"1","payTime":"$today 09:00:00","content":"除草","user":"$it"""" }
        many("income/sale") { """"payType":"0","product":"荔枝","num":1,"user":"$it"""" }
        // Purchases carry the handler as pUser rather than user.
        many("wareOpt") { """"opt":0,"payType":"0","name":"尿素","num":1,"mu":"袋","pUser":"$it","time":"$today"""" }
        val ledger = fromHome<FmAccountActivity>(R.id.iv_account)
        ledger.findViewById<View>(R.id.ll_casual).performClick()
        // The ledger is already on a fresh first page, so no refresh is needed before paging.
        pagesFollowTheFilter(ledger, false)
        // Each screen opens from the cached home screen, so one login serves all three.
        pagesFollowTheFilter(fromHome<FmAccountIncomingActivity>(R.id.ll_incoming), true)
        pagesFollowTheFilter(fromHome<FmAccountPayingActivity>(R.id.ll_paying), true)
    }

    @Test
    fun confirmReceiptMovesItToPaid() {
        seed("income/sale", """{"id":"s2","payType":"0","payTime":"$today 08:00:00","product":"荔枝","num":20,"amount":200,"user":"u1"}""")
        val a = fromHome<FmAccountIncomingActivity>(R.id.ll_incoming)
        val rv = a.findViewById<View>(R.id.rv_sale)
        assertTrue(shows(rv, "荔枝"))
        click(rv, "荔枝")
        // The assertion below expects this item to be saved as code 2 with payTime today 00:00:00.
        popup().findViewById<Spinner>(R.id.sp_payType).setSelection(1)
        popup().findViewById<View>(R.id.btn_save).performClick()
        assertTrue(waitFor { toast() == "更新成功" })
        // Once paid, the row leaves the incoming list.
        assertTrue(waitFor { later(50); find(rv, "荔枝") == null })
        // single also proves the save updated the seeded row instead of adding one.
        val r = rows("income/sale").single()
        assertEquals(listOf("2", "$today 00:00:00"), listOf(r["payType"].asString, r["payTime"].asString))
    }

    @Test
    fun confirmPaymentsOfPurchaseAndSpecial() {
        seed("wareOpt", """{"id":"w1","opt":0,"payType":"0","name":"尿素","num":5,"mu":"袋","amount":250,"pUser":"u1","time":"$today"}""")
        seed("outcome/special", """{"id":"p2","payType":"0","name":"电力公司","content":"电费","amount":500,"user":"u1"}""")
        val a = fromHome<FmAccountPayingActivity>(R.id.ll_paying)
        // Each tab goes through the same steps: open the popup, check its payment title, save, and
        // wait for the row to leave the unpaid list.
        for ((tab, rv, text) in listOf(Triple(R.id.ll_ware_in, R.id.rv_ware_in, "尿素"), Triple(R.id.ll_special, R.id.rv_special, "电费"))) {
            a.findViewById<View>(tab).performClick()
            assertTrue(shows(a.findViewById(rv), text))
            click(a.findViewById(rv), text)
            assertEquals("付款日期", popup().findViewById<TextView>(R.id.tv_date_title).text.toString())
            // Saves without changing the pay type; the check after the loop expects both rows to
            // end up with code 1.
            popup().findViewById<View>(R.id.btn_save).performClick()
            assertTrue(waitFor { later(50); find(a.findViewById(rv), text) == null })
        }
        assertEquals(listOf("1", "1"), listOf("wareOpt", "outcome/special").map { rows(it).single()["payType"].asString })
        assertFalse(texts(a.findViewById(R.id.rv_special)).contains("电费"))
    }

    @Test
    fun confirmOfAVanishedRecordKeepsThePopupAndSaysWhy() {
        seed("wareOpt", """{"id":"w9","opt":0,"payType":"0","name":"尿素","num":5,"mu":"袋","amount":250,"pUser":"u1","time":"$today"}""")
        val a = fromHome<FmAccountPayingActivity>(R.id.ll_paying)
        assertTrue(shows(a.findViewById(R.id.rv_ware_in), "尿素"))
        click(a.findViewById(R.id.rv_ware_in), "尿素")
        // Emptying the table after the popup opened makes the save hit a record that no longer
        // exists.
        FarmServer.list("wareOpt").clear()
        popup().findViewById<View>(R.id.btn_save).performClick()
        assertTrue(waitFor { toast() == "记录不存在" })
        // After this failure the popup must still be showing.
        assertTrue(shadowOf(app).latestPopupWindow.isShowing)
    }
}
