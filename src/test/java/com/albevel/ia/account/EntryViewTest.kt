/*
 * Seeds one record in each of five tables, opens the work log from home and follows its 更多 row to
 * the full list. It then opens each record's detail screen and checks the expected fields. Pay
 * type codes show as labels: code 0 reads 待支付 for the purchase but 待收款 for the other income, and
 * codes 1 and 2 read 现金 and 转账.
 */
package com.albevel.ia.account

import com.albevel.ia.R
import com.albevel.ia.fm.ui.home.FmLogActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/* A9：工作日志（更多）的台账行打开各自的记录详情 */
@Config(qualifiers = "h1200dp") // 五行日志都在屏内
class EntryViewTest : AccountBase() {
    @Test
    fun logRowsOpenTheirEntryViews() {
        // Payment time and handler shared by four of the JSON seeds.
        val at = "\"payTime\":\"$today 09:00:00\",\"user\":\"u1\""
        seed("wareOpt", """{"id":"w1","opt":0,"payType":"0","name":"尿素","num":5,"mu":"袋","price":50,"amount":250,"pUser":"u1","type":"02","time":"$today"}""")
            .addProperty("cuser", "u2") // 李工录入、张农经办
        seed("outcome/casual", """{"id":"c1","payType":"1",$at,"payName":"王五","content":"除草","num":2,"price":150,"amount":300}""")
        seed("outcome/special", """{"id":"p1","payType":"2",$at,"name":"电力公司","content":"电费","amount":500}""")
        seed("income/sale", """{"id":"s1","payType":"1",$at,"product":"香蕉","level":"一级","num":40,"price":2.5,"amount":100,"customer":"李老板","contact":"139"}""")
        seed("income/other", """{"id":"o1","payType":"0",$at,"content":"场地租金","amount":300,"customer":"赵六","contact":"137"}""")
        val log = fromHome<FmLogActivity>(R.id.iv_log)
        // Waits for the log list to load before clicking its 更多 row.
        assertTrue(shows(log.findViewById(R.id.rv_data), "更多"))
        click(log.findViewById(R.id.rv_data), "更多")
        val rv = follow().findViewById<android.view.View>(R.id.rv_data)
        // Each row's text maps to texts that must all appear on its detail screen; containsAll
        // ignores order and extra texts.
        for ((row, shown) in listOf("尿素" to listOf("肥料", "5袋", "待支付", "张农"), "除草" to listOf("王五", "现金"),
                "电费" to listOf("电力公司", "转账"), "香蕉" to listOf("李老板", "一级", "现金"), "场地租金" to listOf("赵六", "待收款"))) {
            assertTrue("$row in ${texts(rv)}", shows(rv, row))
            click(rv, row)
            val view = follow()
            // The detail fills asynchronously, so each check moves the clock 50 ms until all the
            // expected texts are present.
            assertTrue("$row: ${texts(view.window.decorView)}", waitFor { later(50); texts(view.window.decorView).containsAll(shown) })
            // Finishing the detail lets the next row be clicked on the same list view rv.
            view.finish()
        }
    }
}
