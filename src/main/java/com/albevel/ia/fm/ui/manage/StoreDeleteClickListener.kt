/*
 * Confirms deletion of a Ware: it closes the dialog, shows a loading indicator and POSTs a delete
 * request.
 */
package com.albevel.ia.fm.ui.manage

import android.content.DialogInterface
import com.albevel.ia.app.Api
import com.albevel.ia.app.Root
import com.albevel.ia.data.api.StringResult
import com.albevel.ia.fm.ui.manage.vo.Ware
import com.albevel.ia.http.GsonPost

class StoreDeleteClickListener(
    val activity: FmStoreActivity,
    private val ware: Ware
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        // to delete
        Api.showLoading(activity, "正在删除")
        // The ware id goes in the path. The response listener gets this listener so it can reach
        // activity.
        Root.http(
            GsonPost(
                "/fm/ware/delete/${ware.id}",
                StringResult::class.java,
                StoreDeleteResponseListener(this@StoreDeleteClickListener),
                StoreDeleteErrorListener
            )
        )
    }
}
