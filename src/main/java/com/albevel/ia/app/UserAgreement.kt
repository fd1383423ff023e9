/*
 * Displays the user agreement page by loading it from the server's base address into a WebView.
 */
package com.albevel.ia.app

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.albevel.ia.R

class UserAgreement : AppCompatActivity() {

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agreement)
        findViewById<WebView>(R.id.wv_user_agreement).loadUrl("${Root.HOST}/userAgreement.html")
    }
}
