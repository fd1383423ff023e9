/*
 * Confirms payment of one FmAccount in a full-screen popup. The user chooses a date, a time and a
 * pay method. Save builds an FmAccountPay and hands it, along with the popup, to the activity's
 * changeType1. Picking the date and time is left to the activity, which fills the two TextViews.
 * Save then rebuilds the timestamp from them, and the method is written to payMethod.
 */
package com.albevel.ia.fm.ui.account

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.PopupWindow
import android.widget.Spinner
import android.widget.TextView
import com.albevel.ia.R
import com.albevel.ia.fm.ui.account.vo.FmAccount
import com.albevel.ia.fm.ui.account.vo.FmAccountPay
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Each call for an account row inflates and shows its own popup.
 */
internal class WareInPayConfirmHandler(private val activity: FmAccountPayingActivity)
    : (FmAccount)->Unit {

    override fun invoke(item: FmAccount) {
        val contentView = activity.layoutInflater.inflate(R.layout.pw_account_type, null)
        val pw = PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Focus lets the popup take key input, so back can close it.
        pw.isFocusable = true

        val tvDateTitle: TextView = contentView.findViewById(R.id.tv_date_title)
        val tvTypeTitle: TextView = contentView.findViewById(R.id.tv_type_title)
        tvDateTitle.text = "付款日期"
        tvTypeTitle.text = "付款方式"
        contentView.findViewById<View>(R.id.iv_close).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                pw.dismiss()
            }
        })

        val tvDate1: TextView = contentView.findViewById(R.id.tv_date1)
        val tvTime1: TextView = contentView.findViewById(R.id.tv_time1)
        val btnSave: TextView = contentView.findViewById(R.id.btn_save)
        val spPayType: Spinner = contentView.findViewById(R.id.sp_payType)
        val spinnerAdapter = ArrayAdapter.createFromResource(activity, R.array.payMethod_array, android.R.layout.simple_spinner_item)
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spPayType.adapter = spinnerAdapter

        tvDate1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                activity.toPickDate(tvDate1)
            }
        })

        tvTime1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                activity.toPickTime(tvTime1)
            }
        })

        val sdf = SimpleDateFormat("yyyy-MM-dd")

        tvDate1.text = sdf.format(Date())
        // Start values are the current date and 00:00; both match the pattern parsed on save.
        tvTime1.text = "00:00"

        btnSave.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val dataObj = FmAccountPay()
                dataObj.id = item.id

                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm")

                // Parses "date time" as "yyyy-MM-dd HH:mm", formats it again and adds ":00". For
                // example, a date plus "09:30" becomes that date with " 09:30:00"; text that does
                // not match makes parse throw.
                dataObj.payTime = "${sdf.format(sdf.parse("${tvDate1.text} ${tvTime1.text}")!!)}:00"
                // The spinner position indexes the parallel keys array, which must line up with
                // payMethod_array.
                dataObj.payMethod = activity.resources.getStringArray(R.array.payMethod_array_keys)[spPayType.selectedItemPosition]
                activity.changeType1(dataObj, pw)
            }
        })

        pw.showAtLocation(activity.rootView, Gravity.CENTER, 0, 0)
    }
}
