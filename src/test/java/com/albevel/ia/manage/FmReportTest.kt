/*
 * Tests the report screen. Its chart button is expected to open WebChartActivity on the server's
 * report page for farm f1, and the main screen's data-centre button is expected to open
 * FmDataActivity.
 */
package com.albevel.ia.manage

import android.view.View
import android.webkit.WebView
import com.albevel.ia.R
import com.albevel.ia.fm.ui.manage.FmDataActivity
import com.albevel.ia.fm.ui.manage.FmReportActivity
import com.albevel.ia.ui.WebChartActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.net.URL

/* M9 报表与数据中心；报表查询（WebChartActivity）打开服务端的报表页 */
class FmReportTest : Manage() {
    @Test
    fun m9_reportOpensWebChartAndDataCentre() {
        val report = hub(R.id.btn_report) as FmReportActivity
        report.findViewById<View>(R.id.btn_chart).performClick()
        val chart = follow() as WebChartActivity
        val url = shadowOf(chart.findViewById<WebView>(R.id.web)).lastLoadedUrl
        assertTrue(url.endsWith("/report.html?farm=f1"))
        // Reading the URL fetches the page itself, which must contain 进货.
        assertTrue(URL(url).readText().contains("进货"))
        // main is the screen hub() logged into, still open behind the report screen.
        main.findViewById<View>(R.id.btn_datacenter).performClick()
        assertTrue(follow() is FmDataActivity)
    }
}
