package com.albevel.ia.fm.ui.account

import android.view.View
import android.widget.PopupWindow
import java.util.concurrent.atomic.AtomicReference

internal class PopupDismissClickListener(private val pw: AtomicReference<PopupWindow?>) : View.OnClickListener {
    override fun onClick(view: View) {
        pw.get()!!.dismiss()
    }
}
