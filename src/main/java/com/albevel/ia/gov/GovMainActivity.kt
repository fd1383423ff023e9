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
    }

    override fun onClick(v: View?) {
    }

    fun logout() {
        getSharedPreferences("USER_INFO", Context.MODE_PRIVATE).edit().also {
            it.remove("account")
            it.remove("password")
            it.commit()
        }
        startActivity(Intent(this, LoginActivity::class.java))
    }
}
