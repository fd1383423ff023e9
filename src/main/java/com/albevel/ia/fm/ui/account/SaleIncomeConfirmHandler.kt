/*
 * Shows a full-screen popup for confirming an FmAccount item's income. It collects a date, a time
 * and a payment method, then passes an FmAccountIncome with the item's id to the activity's
 * changeType1, together with the popup. The activity's pickers fill the date and time TextViews,
 * and the save handler later reads them back. Only the close icon dismisses the popup directly
 * here.
 */
package com.albevel.ia.fm.ui.account

import android.view.Gravity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.Spinner
import android.widget.TextView
import com.albevel.ia.R
import com.albevel.ia.fm.ui.account.vo.FmAccount
import com.albevel.ia.fm.ui.account.vo.FmAccountIncome
import java.text.SimpleDateFormat
import java.util.Date

internal class SaleIncomeConfirmHandler(private val activity:FmAccountIncomingActivity):(FmAccount)->Unit{
    override fun invoke(item: FmAccount) {
        val dialogView = activity.layoutInflater.inflate(R.layout.pw_account_type,null)
        val pw = PopupWindow(dialogView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        // Focusable so the spinner and text fields receive input while the popup is open.
        pw.isFocusable = true
        dialogView.findViewById<View>(R.id.iv_close).setOnClickListener{ pw.dismiss()}
        val tv_date1 = dialogView.findViewById<TextView>(R.id.tv_date1)
        val tv_time1 = dialogView.findViewById<TextView>(R.id.tv_time1)
        val btnSave = dialogView.findViewById<TextView>(R.id.btn_save)
        val spPayType = dialogView.findViewById<Spinner>(R.id.sp_payType)
        val adapter = ArrayAdapter.createFromResource(
                activity,
                R.array.payMethod_array,
                android.R.layout.simple_spinner_item
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spPayType.adapter = adapter
        tv_date1.setOnClickListener{
            activity.toPickDate(tv_date1)
        }
        tv_time1.setOnClickListener{
            activity.toPickTime(tv_time1)
        }
        (SimpleDateFormat("yyyy-MM-dd").format(Date())).apply {
            tv_date1.text = this
        }
        tv_time1.text = "00:00"
        btnSave.setOnClickListener{
            val fmAccountIncome = FmAccountIncome()
            fmAccountIncome.id = item.id
            (SimpleDateFormat("yyyy-MM-dd HH:mm").let {
                it.format(it.parse("${tv_date1.text} ${tv_time1.text}")!!)
            }+":00").apply {
                fmAccountIncome.payTime = this
            }
            // The position maps into payMethod_array_keys, which must stay aligned with the
            // displayed payMethod_array.
            fmAccountIncome.payType = activity.resources.getStringArray(R.array.payMethod_array_keys)[spPayType.selectedItemPosition]
            activity.changeType1(fmAccountIncome,pw)
        }
        pw.showAtLocation(activity.rootView, Gravity.CENTER, 0, 0)
    }

}
