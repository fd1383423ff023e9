/*
 * A FrameLayout that holds a full-size ViewPager and a ViewPagerIndicator pinned to the bottom
 * centre, and advances pages on a timer. setAdapter attaches the adapter, adds both children and
 * schedules mAutoRollingTask on the main looper every mAutoRollingTime ms. Dragging or hiding the
 * window unschedules it, and releasing or showing it reschedules it. isRolling records whether the
 * task is queued. Scroll callbacks move the indicator, and onPageSelected keeps mCurrentPosition
 * in step with manual swipes, so the next automatic step continues from there.
 */
package com.albevel.ia.comp.banner

import android.content.Context
import android.database.DataSetObserver
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.viewpager.widget.ViewPager

class AnimationBannerViewPager : FrameLayout, ViewPager.OnPageChangeListener {

    private lateinit var mViewPager: ViewPager
    private lateinit var mIndicator: ViewPagerIndicator
    internal var mCurrentPosition = 0
    /**
     * 自动轮播时间间隔
     */
    var mAutoRollingTime: Long = 4000L
    /**
     * Guards every postDelayed, so the task is never queued twice.
     */
    private var isRolling = false
    internal val mHandler = Handler(Looper.getMainLooper())

    /**
     * 自动轮播的任务
     */
    private val mAutoRollingTask = object : Runnable {
        override fun run() {
            // The adapter is read with !!, so setAdapter must come before the first run. The page
            // wraps after the last one: with 3 pages, position 2 goes to 0.
            if (mViewPager.adapter!!.count > 0) {
                mCurrentPosition =
                        if (mCurrentPosition >= mViewPager.adapter!!.count - 1) 0 else mCurrentPosition + 1
                mViewPager.setCurrentItem(mCurrentPosition, true)
            }
            // The task reposts itself even with no pages and keeps repeating until
            // removeCallbacks.
            mHandler.postDelayed(this, mAutoRollingTime)
        }
    }

    constructor(context: Context) : super(context, null) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs, 0) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initViews()
    }

    /**
     * 初始化ViewPager的配置
     */
    private fun initViews() {
        // 创建ViewPager对象，并设置onTouchListener
        mViewPager = ViewPager(context)
        // Pauses on ACTION_MOVE and resumes on ACTION_UP with a full interval. Returning false
        // leaves the swipe to the ViewPager.
        mViewPager.setOnTouchListener { view, event ->
            if (event.action == MotionEvent.ACTION_MOVE) {
                if (isRolling) {
                    isRolling = false
                    mHandler.removeCallbacks(mAutoRollingTask)
                }
            } else if (event.action == MotionEvent.ACTION_UP) {
                if (!isRolling) {
                    isRolling = true
                    mHandler.postDelayed(mAutoRollingTask, mAutoRollingTime)
                }
            }
            false
        }
        mViewPager.layoutParams = LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        // 创建ViewPagerIndicator以及他的属性
        mIndicator = ViewPagerIndicator(context)
        val params = LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
        // This margin is in raw pixels.
        params.bottomMargin = 20
        mIndicator.layoutParams = params
    }

    fun setAdapter(adapter: ViewPagerAdapter) {
        mViewPager.adapter = adapter
        mViewPager.addOnPageChangeListener(this)
        adapter.registerDataSetObserver(object : DataSetObserver() {
            override fun onChanged() {
                mIndicator.setItemCount(adapter.count)
                // With fewer than 3 pages the interval becomes 8000 ms and stays there if pages
                // are added later.
                if (adapter.count < 3) {
                    mAutoRollingTime = 8000
                }
            }
        })
        // The observer only fires on later changes, so the current count is set here.
        mIndicator.setItemCount(adapter.count) // 已有的页
        addView(mViewPager)
        addView(mIndicator)
        // 开始自动轮播
        isRolling = true
        // The first automatic step comes one full interval after setup.
        mHandler.postDelayed(mAutoRollingTask, mAutoRollingTime)
    }

    private fun setIndicator(position: Int, offset: Float) {
        mIndicator.setPositionAndOffset(position, offset)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // positionOffset runs from 0 to 1 between pages, so the indicator slides between dots.
        setIndicator(position, positionOffset)
    }

    override fun onPageSelected(position: Int) {
        mCurrentPosition = position
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    /**
     * 当轮播控件的可见状态发生变化时调用, 在这里进行自动滚动的开始和结束
     *
     * @param visibility The new visibility of changedView: [.VISIBLE],
     * [.INVISIBLE] or [.GONE].
     */
    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // A visible window resumes rolling if it had stopped; any other visibility cancels the
        // task.
        if (visibility == View.VISIBLE) {
            if (!isRolling) {
                isRolling = true
                mHandler.postDelayed(mAutoRollingTask, mAutoRollingTime)
            }
        } else {
            isRolling = false
            mHandler.removeCallbacks(mAutoRollingTask)
        }
    }
}
