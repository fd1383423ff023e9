/*
 * Supplies notices to a NoticeView: getView inflates an item view, setItem shows a notice's title
 * in it and keeps the notice in its tag, and onClick hands that tag to the listener, so setItem
 * must run on a view before it is tapped.
 */
package com.albevel.ia.comp.notice

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.albevel.ia.R

class NoticeAdapter(private val mDatas: List<NoticeEntity>?, onNoticeClickListener: OnNoticeClickListener) : View.OnClickListener {

    private var onNoticeClickListener: OnNoticeClickListener? = null

    init {
        this.onNoticeClickListener = onNoticeClickListener
    }

    /**
     * A null list counts as zero items.
     */
    val count: Int
        get() = if (mDatas == null) 0 else mDatas!!.size

    fun getItem(position: Int): NoticeEntity {
        return mDatas!![position]
    }

    fun getView(parent: NoticeView): View {
        return LayoutInflater.from(parent.context).inflate(R.layout.item_notice, null)
    }

    override fun onClick(v: View?) {
        if (onNoticeClickListener != null) {
            onNoticeClickListener!!.onNoticeClick(v!!, v.tag as NoticeEntity)
        }
    }

    fun setItem(view: View, data: NoticeEntity) {
        val tv = view as TextView
        tv.text = data.title
        tv.tag = data
        tv.setOnClickListener(this)
    }
}
