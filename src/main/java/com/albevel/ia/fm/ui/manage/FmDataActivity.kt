/*
 * Shows the fm data layout, with no further setup, event handling or data loading.
 */
package com.albevel.ia.fm.ui.manage

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.albevel.ia.R

class FmDataActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_fm_data)
    }
}
