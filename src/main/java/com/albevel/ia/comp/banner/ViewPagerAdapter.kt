/*
 * Pager adapter over a fixed list of prebuilt banner views. Each page is the view itself, so
 * isViewFromObject compares by identity, and a click on a page reports that view and its position
 * to the listener.
 */
package com.albevel.ia.comp.banner

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

// 轮播图页面适配器，点击页面回调 OnPageClickListener
class ViewPagerAdapter(private val views: List<View>, private val listener: OnPageClickListener) : PagerAdapter() {

    override fun getCount(): Int = views.size

    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = views[position]
        view.setOnClickListener { listener.onPageClick(it, position) }
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }
}
