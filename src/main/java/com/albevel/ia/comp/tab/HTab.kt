/*
 * Shows a horizontally scrolling row of text tabs. A RadioGroup laid out as a row is the scroll
 * view's only child, and add appends RadioButtons styled as tabs to it. Every tab sends its clicks
 * to this view, which swaps backgrounds so that one tab looks active and then passes the tab and
 * its position to listener.
 */
package com.albevel.ia.comp.tab

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup

import com.albevel.ia.R

/**
 * 横的水平滚滚滚滚滚动组件
 *
 */
class HTab : HorizontalScrollView, View.OnClickListener {
    /**
     * Built in every constructor and never replaced. All tabs live here, so its child count is the
     * next tab's position.
     */
    private val mRadioGroup: RadioGroup
    /**
     * Tab currently drawn as active. It stays null until the first click, so until then no tab has
     * the active background.
     */
    private var lastItem: RadioButton? = null

    /**
     * 监听
     */
    var listener: OnHtabSelectedListener? = null

    interface OnHtabSelectedListener {
        fun onHtabSelected(v: View, position: Int)
    }

    /**
     * All four constructors do the same setup, since the val group must be assigned in each one.
     * FILL_PARENT makes the group fill the scroll view.
     */
    constructor(context: Context?) : super(context) {
        mRadioGroup = RadioGroup(context)
        mRadioGroup.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.FILL_PARENT,
            FrameLayout.LayoutParams.FILL_PARENT
        )
        mRadioGroup.orientation = RadioGroup.HORIZONTAL
        this.addView(mRadioGroup)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        mRadioGroup = RadioGroup(context)
        mRadioGroup.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.FILL_PARENT,
            FrameLayout.LayoutParams.FILL_PARENT
        )
        mRadioGroup.orientation = RadioGroup.HORIZONTAL
        this.addView(mRadioGroup)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        mRadioGroup = RadioGroup(context)
        mRadioGroup.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.FILL_PARENT,
            FrameLayout.LayoutParams.FILL_PARENT
        )
        mRadioGroup.orientation = RadioGroup.HORIZONTAL
        this.addView(mRadioGroup)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        mRadioGroup = RadioGroup(context)
        mRadioGroup.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.FILL_PARENT,
            FrameLayout.LayoutParams.FILL_PARENT
        )
        mRadioGroup.orientation = RadioGroup.HORIZONTAL
        this.addView(mRadioGroup)
    }

    fun add(text: String) {
        add(text, null)
    }

    fun add(text: String, data: Any?) {
        val radio = RadioButton(context)
        // The id equals the child count before adding, so tabs get 0, 1, 2 in order. onClick
        // reports this id as the position, so the third tab added reports 2.
        radio.id = mRadioGroup.childCount
        radio.text = text
        // Passing null drops the radio circle, leaving only the text over the tab background.
        radio.setButtonDrawable(null)
        radio.background = context.resources.getDrawable(R.drawable.tab_bg, null)
        radio.gravity = Gravity.CENTER
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.setMargins(8, 4, 8, 4)
        radio.layoutParams = params
        radio.setPadding(20, 4, 20, 4)
        // The tag is set only for non-null data, so add(text) leaves the tag unset.
        if (data != null) {
            radio.tag = data
        }
        mRadioGroup.addView(radio)
        radio.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        if (v is RadioButton) {
            val item = v
            // A first click only activates the tab. A later click on a different tab resets the
            // old one to tab_bg_normal, not tab_bg. Clicking the active tab again changes no
            // background but still notifies.
            if (lastItem == null) {
                item.background = context.resources.getDrawable(R.drawable.tab_bg_actived, null)
                lastItem = item
            } else if (lastItem != item) {
                lastItem!!.background = context.resources.getDrawable(R.drawable.tab_bg_normal, null)
                item.background = context.resources.getDrawable(R.drawable.tab_bg_actived, null)
                lastItem = item
            }
            listener?.onHtabSelected(v, v.id)
        }
    }

}
