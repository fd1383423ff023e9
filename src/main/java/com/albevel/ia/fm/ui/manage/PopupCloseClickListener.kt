/*
 * Closes a popup held in an AtomicReference, so the window can be stored after this listener is
 * created.
 */
package com.albevel.ia.fm.ui.manage

import android.view.View
import android.widget.PopupWindow
import java.util.concurrent.atomic.AtomicReference

class PopupCloseClickListener(
    private val popupWindow: AtomicReference<PopupWindow?>
) : View.OnClickListener {

    override fun onClick(view: View?) {
        // The reference must hold a window by the time of the click, because !! throws otherwise.
        popupWindow.get()!!.dismiss()
    }
}
