/*
 * Confirms a staff deletion: when the dialog button is pressed, it closes the dialog and POSTs a
 * delete request for the user.
 */
package com.albevel.ia.fm.ui.manage

import android.content.DialogInterface
import com.albevel.ia.app.Root
import com.albevel.ia.data.api.StringResult
import com.albevel.ia.data.model.User
import com.albevel.ia.http.GsonPost

class StaffDeleteClickListener(
    val activity: FmStaffActivity,
    private val user: User
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // The dialog is closed before the request starts, so it cannot be pressed twice while the
        // delete is in flight.
        dialog.dismiss()
        // to delete
        Root.http(
            GsonPost(
                "/ia/user/delete/${user.id}",
                StringResult::class.java,
                StaffDeleteResponseListener(this@StaffDeleteClickListener),
                StaffDeleteErrorListener(this@StaffDeleteClickListener)
            )
        )
    }
}
