/*
 * Shows swipeable full-screen image previews from intent extras built by the createIntent
 * overloads, and fills an ImagePagerAdapter in onCreate. Bars hide in two stages on a main-thread
 * handler: hide clears mVisible and a runnable later sets immersive flags on the pager, while show
 * restores layout flags and cancels that stage. Taps toggle between the two states, and page
 * scrolls reset the page last left.
 */
package com.albevel.ia.comp.image

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.albevel.ia.R
import com.albevel.ia.app.Root

import java.util.ArrayList

class ImagePreviewActivity : AppCompatActivity(), ViewPager.OnPageChangeListener, OnImagePreviewClickListener {

    private val pager by lazy { findViewById<ViewPager>(R.id.pager) }
    private val mHideHandler = Handler(Looper.getMainLooper())

    /**
     * Tracks whether the bars are meant to be shown; onCreate sets it to true and toggle reads it
     * to choose hide or show.
     */
    private var mVisible: Boolean = false

    private val mHidePart2Runnable = Runnable {
        // Delayed removal of status and navigation bar
        pager.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LOW_PROFILE or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }

    private val mHideRunnable = Runnable { hide() }

    companion object {

        /**
         * The overloads differ only in input: a Uri list or a single Uri is stored as is, while
         * ids become session-tagged /jpg/ URLs. An index of -1 adds no index extra, so onCreate
         * starts at page 0.
         */
        fun createIntent(packageContext: Context, uriList: ArrayList<Uri>, index: Int = -1): Intent {
            val intent = Intent(packageContext, ImagePreviewActivity::class.java)
            intent.putParcelableArrayListExtra(EXTRA_URI_LIST, uriList)

            if (index != -1) {
                intent.putExtra(EXTRA_URI_INDEX, index)
            }

            return intent
        }

        fun createIntent(packageContext: Context, uri: Uri, index: Int = -1): Intent {
            val intent = Intent(packageContext, ImagePreviewActivity::class.java)
            intent.putExtra(EXTRA_URI_ONE, uri)

            if (index != -1) {
                intent.putExtra(EXTRA_URI_INDEX, index)
            }

            return intent
        }

        fun createIntent(packageContext: Context, ids: List<String>, index: Int = -1): Intent {
            val intent = Intent(packageContext, ImagePreviewActivity::class.java)
            val list = arrayListOf<Uri>()
            ids.forEach {
                // Each id and the current session are concatenated unescaped, giving
                // BASE_URI/jpg/<id>?IA_SESSION=<session>.
                list.add(Uri
                        .parse(Root.BASE_URI + "/jpg/" + it + "?IA_SESSION=" + Root.user.session))
            }
            intent.putExtra(EXTRA_URI_LIST, list)

            if (index != -1) {
                intent.putExtra(EXTRA_URI_INDEX, index)
            }

            return intent
        }

        fun createIntent(packageContext: Context, id: String, index: Int = -1): Intent {
            val intent = Intent(packageContext, ImagePreviewActivity::class.java)
            intent.putExtra(EXTRA_URI_ONE, Uri
                    .parse(Root.BASE_URI + "/jpg/" + id + "?IA_SESSION=" + Root.user.session))

            if (index != -1) {
                intent.putExtra(EXTRA_URI_INDEX, index)
            }

            return intent
        }

        /**
         * Delay between hiding the UI and removing the status and navigation bar.
         */
        private const val UI_ANIMATION_DELAY = 300

        private const val EXTRA_URI_INDEX = "image_index"

        private const val EXTRA_URI_LIST = "image_list"

        private const val EXTRA_URI_ONE = "image_one"

    }

    /**
     * Last position seen by onPageScrolled; it stays -1 until the first scroll callback, so
     * nothing is reset on first layout.
     */
    private var mPreviousPos = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_preview)

        mVisible = true

        val adapter = ImagePagerAdapter(supportFragmentManager)
        pager.adapter = adapter

        pager.addOnPageChangeListener(this)

        // A non-empty list takes precedence over the single Uri, and a negative or missing index
        // falls back to page 0.
        val items = intent.getParcelableArrayListExtra<Uri>(EXTRA_URI_LIST)
        if (items?.isNotEmpty() == true) {
            adapter.addAll(items)
            val pos = intent.getIntExtra(EXTRA_URI_INDEX, -1)
            pager.currentItem = if (pos >= 0) pos else 0
            adapter.notifyDataSetChanged()
        } else {
            val item = intent.getParcelableExtra<Uri>(EXTRA_URI_ONE)
            if (item != null) {
                adapter.add(item)
                pager.currentItem = 0
                adapter.notifyDataSetChanged()
            }
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // Trigger the initial hide() shortly after the activity has been
        // created.
        delayedHide(300)
    }

    private fun toggle() {
        if (mVisible) {
            hide()
        } else {
            show()
        }
    }

    /**
     * Stage one only clears the flag; the bars go UI_ANIMATION_DELAY ms later, so with
     * onPostCreate's 300 ms delay they disappear about 600 ms after creation.
     */
    private fun hide() {
        // Hide UI for the best user experience
        mVisible = false

        // Schedule a runnable to remove the status and navigation bar after a delay
        mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY.toLong())
    }

    /**
     * The layout flags keep content laid out behind the bars, so showing them does not resize the
     * pager. Cancelling the pending stage stops a quick hide-then-show from hiding the bars again.
     */
    @SuppressLint("InlinedApi")
    private fun show() {
        // Show the system bar
        pager.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        mVisible = true

        // Cancel any pending removal of the status and navigation bar
        mHideHandler.removeCallbacks(mHidePart2Runnable)
    }

    /**
     * Removing first keeps at most one pending hide, so repeated calls restart the timer instead
     * of stacking.
     */
    private fun delayedHide(delayMills: Int) {
        //Schedule a hide().
        mHideHandler.removeCallbacks(mHideRunnable)
        mHideHandler.postDelayed(mHideRunnable, delayMills.toLong())
    }

    /**
     * instantiateItem returns the fragment the manager already holds for that position, if any, so
     * resetView reaches the page that was left. For example, settling from page 2 onto page 3
     * reports position 3 and resets page 2.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        val ad = pager.adapter as ImagePagerAdapter
        if (mPreviousPos != -1 && mPreviousPos != position) {
            (ad.instantiateItem(pager, mPreviousPos) as ImagePreviewItemFragment).resetView()
        }

        mPreviousPos = position

    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageSelected(position: Int) {
    }

    /**
     * Callback from OnImagePreviewClickListener; each tap flips between hidden and shown bars.
     */
    override fun onClick() {
        toggle()
    }
}
