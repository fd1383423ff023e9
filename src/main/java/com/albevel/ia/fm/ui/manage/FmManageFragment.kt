/*
 * Shows a menu of seven buttons, each of which opens a separate management activity. onCreateView
 * inflates the layout and registers the fragment itself as the click listener for every button.
 * onClick then maps the clicked view's id to the activity class to start.
 */
package com.albevel.ia.fm.ui.manage

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.albevel.ia.R

class FmManageFragment : Fragment(), View.OnClickListener {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_fm_manage, container, false)
        // All seven buttons share this single listener, so a button only does something if its id
        // also has a branch in onClick.
        view.findViewById<View>(R.id.btn_sign).setOnClickListener(this)
        view.findViewById<View>(R.id.btn_land).setOnClickListener(this)
        view.findViewById<View>(R.id.btn_user).setOnClickListener(this)
        view.findViewById<View>(R.id.btn_field).setOnClickListener(this)
        view.findViewById<View>(R.id.btn_storage).setOnClickListener(this)
        view.findViewById<View>(R.id.btn_report).setOnClickListener(this)
        view.findViewById<View>(R.id.btn_datacenter).setOnClickListener(this)
        return view
    }

    override fun onClick(v: View?) {
        // The view is asserted non-null, and an id with no branch falls through the when and does
        // nothing.
        when (v!!.id) {
            R.id.btn_sign -> startActivity(Intent(context, FmSignActivity::class.java))
            R.id.btn_land -> startActivity(Intent(context, FmLandActivity::class.java))
            R.id.btn_user -> startActivity(Intent(context, FmStaffActivity::class.java))
            R.id.btn_field -> startActivity(Intent(context, FmFieldActivity::class.java))
            R.id.btn_storage -> startActivity(Intent(context, FmStoreActivity::class.java))
            R.id.btn_report -> startActivity(Intent(context, FmReportActivity::class.java))
            R.id.btn_datacenter -> startActivity(Intent(context, FmDataActivity::class.java))
        }
    }
}
