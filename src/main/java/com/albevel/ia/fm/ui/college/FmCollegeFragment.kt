/*
 * College tab page that only inflates its static layout; it loads no data and handles no clicks in
 * code.
 */
package com.albevel.ia.fm.ui.college

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.albevel.ia.R

// 学院页面
class FmCollegeFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        return inflater.inflate(R.layout.fragment_fm_college, container, false)
    }
}
