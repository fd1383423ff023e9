/*
 * Shows the main screen and signs the user out from its logout button by clearing the stored
 * credentials, opening the login screen and closing itself.
 */
package com.albevel.ia.gov

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.albevel.ia.R
import com.albevel.ia.app.LoginActivity

class GovMainActivity : AppCompatActivity(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gov_main)
        findViewById<View>(R.id.btn_logout).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.btn_logout) logout()
    }

    /**
     * commit() writes the removals synchronously, so they are stored before the login screen
     * starts; finish() keeps back navigation from returning here.
     */
    fun logout() {
        getSharedPreferences("USER_INFO", Context.MODE_PRIVATE).edit().also {
            it.remove("account")
            it.remove("password")
            it.commit()
        }
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }
}
