package com.albevel.ia.fm.ui.manage

import android.content.DialogInterface

internal object FmLandDetailGgActivityToFinishClosure2 : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
