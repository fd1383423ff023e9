/*
 * Dismisses the dialog held in the shared AtomicReference on click; that reference must already be
 * set, or the !! throws.
 */
package com.albevel.ia.fm.ui.mine

import android.app.AlertDialog
import android.view.View
import java.util.concurrent.atomic.AtomicReference

internal class PasswordCancelClickListener constructor(
    private val dialog: AtomicReference<AlertDialog?>
): View.OnClickListener
{
    override fun onClick(view: View?)
    {
        dialog.get()!!.dismiss()
    }
}
