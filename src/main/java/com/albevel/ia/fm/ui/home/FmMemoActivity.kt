/*
 * Displays the memo layout and holds no state or logic of its own.
 */
package com.albevel.ia.fm.ui.home

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.albevel.ia.R

/**
 * 说明:备忘录
 */
class FmMemoActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fm_memo)

    }
}
