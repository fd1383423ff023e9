/*
 * Shows the privacy policy by loading privacy.html from the Root.HOST server into the layout's
 * WebView when the activity is created.
 */
package com.albevel.ia.app

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.albevel.ia.R

// 隐私政策
class PrivacyActivity : AppCompatActivity() {

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy)
        findViewById<WebView>(R.id.wv_privacy).loadUrl("${Root.HOST}/privacy.html")
    }
}
