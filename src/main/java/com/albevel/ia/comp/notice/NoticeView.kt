/*
 * Flipper that rebuilds its children from the adapter on each start call, one view per item, and
 * does nothing while no adapter is set. It flips every 3 seconds, but only when there are at least
 * two items.
 */
package com.albevel.ia.comp.notice

import android.content.Context
import android.util.AttributeSet
import android.widget.ViewFlipper

// 滚动公告栏：按 NoticeAdapter 的条目轮流显示
class NoticeView(context: Context, attrs: AttributeSet?) : ViewFlipper(context, attrs) {
    var adapter: NoticeAdapter? = null

    fun start() {
        val a = adapter ?: return
        removeAllViews()
        for (i in 0 until a.count) {
            val view = a.getView(this)
            a.setItem(view, a.getItem(i))
            addView(view)
        }
        flipInterval = 3000
        if (a.count > 1) startFlipping()
    }
}
