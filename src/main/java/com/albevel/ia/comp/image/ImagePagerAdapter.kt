/*
 * Backs a ViewPager with an ordered list of image Uris and creates one ImagePreviewItemFragment
 * per position from the Uri at that index.
 */
package com.albevel.ia.comp.image

import android.net.Uri

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class ImagePagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val items = mutableListOf<Uri>()

    override fun getItem(position: Int): Fragment {
        return ImagePreviewItemFragment.newInstance(items[position])
    }

    override fun getCount(): Int {
        return items.size
    }

    /**
     * Neither add method notifies the pager, so callers must call notifyDataSetChanged afterwards.
     */
    fun addAll(uriList: List<Uri>) {
        items.addAll(uriList)
    }

    fun add(uri: Uri) {
        items.add(uri)
    }

}
