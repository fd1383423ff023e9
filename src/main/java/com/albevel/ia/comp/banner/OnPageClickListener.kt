package com.albevel.ia.comp.banner

import android.view.View

/**
 * Callback for a tap on the page at position in the ViewPager.
 */
interface OnPageClickListener {

    /**
     * the click event of each position in ViewPager
     */
    fun onPageClick(view: View, position: Int)
}
