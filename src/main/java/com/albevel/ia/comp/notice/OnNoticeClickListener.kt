/*
 * Callback that receives the tapped view and the notice bound to it.
 */
package com.albevel.ia.comp.notice

import android.view.View

interface OnNoticeClickListener {
    fun onNoticeClick(view: View, item: NoticeEntity)
}
