/*
 * Shows the report screen, whose chart button opens a web chart page for the current user's
 * organisation.
 */
package com.albevel.ia.fm.ui.manage

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.albevel.ia.R
import com.albevel.ia.app.Root
import com.albevel.ia.ui.WebChartActivity

class FmReportActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fm_report)
        // The page address is Root.HOST plus /report.html with the farm parameter set to
        // Root.user.org, and it is passed to WebChartActivity as the "url" extra.
        findViewById<View>(R.id.btn_chart).setOnClickListener { startActivity(Intent(this, WebChartActivity::class.java).putExtra("url", Root.HOST + "/report.html?farm=" + Root.user.org)) }
    }
}
