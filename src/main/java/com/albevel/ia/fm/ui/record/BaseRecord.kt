/*
 * Base activity where subclasses supply the layout, the spinner's string-array resource,
 * validation and saving, while this class handles clicks for back, date, time and save. onCreate
 * fills the lateinit views, so it must run before any click. The date and time fields start at the
 * current moment and open pickers seeded from their own text, and the picker callbacks write into
 * the last-tapped field through lastPick. Saving asks for confirmation, and only when validate()
 * returns true.
 */
package com.albevel.ia.fm.ui.record

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.DatePicker
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import androidx.appcompat.app.AppCompatActivity
import com.albevel.ia.R
import com.albevel.ia.util.KeyboardUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

abstract class BaseRecord : AppCompatActivity(),
    View.OnClickListener,
    DatePickerDialog.OnDateSetListener,
    TimePickerDialog.OnTimeSetListener
{
    private lateinit var btnSave: Button
    private lateinit var spPayType: Spinner
    private lateinit var tvDate1: TextView
    private lateinit var tvTime1: TextView
    private lateinit var rootView: View
    // This is the field that opened the latest picker, and both picker callbacks write into it, so
    // it must be set before a dialog shows.
    var lastPick: TextView? = null

    abstract fun getArray(): Int

    abstract fun getLayoutResourceId(): Int

    abstract fun validate(): Boolean

    abstract fun save()

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutResourceId())

        // The content view gets a click listener so that tapping empty space hides the keyboard.
        rootView = window.decorView.findViewById(android.R.id.content)
        rootView.setOnClickListener(this)
        findViewById<View>(R.id.iv_back).setOnClickListener(this)
        tvDate1 = findViewById<TextView>(R.id.tv_date1).also { it.setOnClickListener(this) }
        tvTime1 = findViewById<TextView>(R.id.tv_time1).also { it.setOnClickListener(this) }

        spPayType = findViewById(R.id.sp_payType)
        ArrayAdapter.createFromResource(this, getArray(), android.R.layout.simple_spinner_item)
            .also { adapter -> adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                spPayType.adapter = adapter
            }

        btnSave = findViewById(R.id.btn_save)
        btnSave.setOnClickListener(this)
        // One formatted string is split by position: yyyy-MM-dd is characters 0 to 9, index 10 is
        // the space, and HH:mm starts at 11.
        SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date()).also {
            tvDate1.text = it.substring(0, 10)
            tvTime1.text = it.substring(11)
        }
    }

    override fun onClick(v: View?)
    {
        when(v?.id)
        {
            android.R.id.content -> KeyboardUtils.hideKeyboard(v)
            R.id.iv_back -> finish()
            R.id.tv_date1 -> toPickDate(v as TextView)
            R.id.tv_time1 -> toPickTime(v as TextView)
            R.id.btn_save -> toConfirm()
        }
    }

    private fun toPickDate(v: TextView)
    {
        lastPick = v
        // Parsing the field's own text makes the dialog open on the shown date, and blank text
        // falls back to today.
        val date = if(v.text.isNotBlank()){ SimpleDateFormat("yyyy-MM-dd").parse(v.text.toString()) }else{ null }

        if(date != null)
        {
            Calendar.getInstance().also {
                it.time = date
            }.also {
                // Calendar.MONTH is zero-based, which is the form DatePickerDialog takes.
                DatePickerDialog(this, this,
                    it.get(Calendar.YEAR),
                    it.get(Calendar.MONTH),
                    it.get(Calendar.DAY_OF_MONTH)
                ).show()
            }
        }
        else
        {
            Calendar.getInstance().also {
                DatePickerDialog(
                    this, this,
                    it.get(Calendar.YEAR),
                    it.get(Calendar.MONTH),
                    it.get(Calendar.DAY_OF_MONTH)
                ).show()
            }
        }
    }

    private fun toPickTime(v: TextView)
    {
        lastPick = v

        if(v.text.isNotBlank())
        {
            // The text is read as HH:mm, with the hour before the colon and the minute after it.
            v.text.split(":").also {
                TimePickerDialog(this, this,
                    Integer.parseInt(it[0]),
                    Integer.parseInt(it[1]),
                    true
                ).show()
            }
        }
        else
        {
            // A blank field opens at 00:00 in 24-hour mode.
            TimePickerDialog(this, this, 0, 0, true).show()
        }
    }

    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int)
    {
        // The picker month is zero-based, so month 0 and day 5 give "-01-05", each padded to two
        // digits.
        lastPick!!.text = String.format("%04d-%02d-%02d", year, month + 1, dayOfMonth)

        if(lastPick == tvDate1)
        {
            tvDate1.text = lastPick!!.text
        }
    }

    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int)
    {
        lastPick!!.apply {
            // Single digits are padded by hand, so hour 7 and minute 5 become "07:05", the same
            // form toPickTime splits on the colon.
            text = StringBuilder(if(hourOfDay > 9)hourOfDay.toString() else "0$hourOfDay")
                .append(":")
                .append(if(minute > 9)minute.toString() else "0$minute")
        }
    }

    private fun toConfirm()
    {
        // When validate() returns false, no dialog is shown here.
        if(validate())
        {
            // The dialog can't be cancelled; only the positive button calls save(), and the
            // negative button just closes it.
            AlertDialog.Builder(this)
                .setMessage("记录提交后内容不可被修改，是否确认？")
                .setCancelable(false)
                .setPositiveButton("确定") { _, _ -> save() }
                .setNegativeButton("取消") { _, _ -> }
                .create().show()
        }
    }
}
