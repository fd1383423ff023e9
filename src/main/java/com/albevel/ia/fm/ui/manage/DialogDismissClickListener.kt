/*
 * Singleton dialog button listener that only closes the dialog it belongs to.
 */
package com.albevel.ia.fm.ui.manage

import android.content.DialogInterface

object DialogDismissClickListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
