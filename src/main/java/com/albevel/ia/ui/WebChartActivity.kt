/*
 * Shows a report page from the "url" intent extra in a full-screen, landscape WebView with
 * JavaScript enabled and caching off. The WebView is configured once in onCreate, and the page is
 * loaded in onStart, so it is fetched again each time the activity becomes visible.
 */
package com.albevel.ia.ui

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity

import com.albevel.ia.R

/** 报表查询 */
class WebChartActivity : AppCompatActivity() {

    var url: String? = null
    private lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val flag = WindowManager.LayoutParams.FLAG_FULLSCREEN
        window.setFlags(flag, flag)
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        setContentView(R.layout.activity_web_chart)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE  // 横屏
        url = intent.getStringExtra("url")

        web = findViewById(R.id.web)
        // A transparent background lets the layout show through until the page paints.
        web.setBackgroundColor(Color.TRANSPARENT)
        web.settings.javaScriptEnabled = true
        web.settings.javaScriptCanOpenWindowsAutomatically = true
        web.settings.allowContentAccess = true
        // Skipping the cache makes each load fetch fresh report data from the network.
        web.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        web.settings.setSupportZoom(true)
        web.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) // 关闭安全浏览检查
            web.settings.safeBrowsingEnabled = false
    }

    override fun onStart() {
        // The launching intent must supply "url"; the non-null assertion throws when it is absent.
        web.loadUrl(url!!)
        super.onStart()
    }
}
