/*
 * Overlays a date-range chooser that keeps the begin and end dates as yyyy-MM-dd text in two
 * TextViews and reports them through a callback. A caller fills the fields with show, which also
 * makes the view visible. The preset buttons (today, yesterday, this week, this month) write both
 * fields and commit at once. Tapping a field opens one shared DatePickerDialog, whose result goes
 * to the field chosen by isEnd and waits for OK. toOk builds a single date or a "begin~end"
 * string, passes it with the raw texts to the callback and hides the view; show(String) splits
 * that same form back.
 */
package com.albevel.ia.comp.ui

import android.app.DatePickerDialog
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.FrameLayout
import android.widget.TextView

import com.albevel.ia.R

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * 选择日期的组件<br />
 * 支持今天，昨天，本周，本月，自定义。<br />
 * 支持层叠在窗口上.
 */
class DateChosenView : FrameLayout, View.OnClickListener, DatePickerDialog.OnDateSetListener {
    private var begin: Date? = null
    private var end: Date? = null
    /**
     * Chooses which field the next onDateSet writes. toPick sets it just before showing the
     * dialog.
     */
    private var isEnd = false

    /**完成选择时的回调，返回选择的起始日期，返回起始日期，结束日期，选中的 */
    private var onListener: (begin: String?, end: String?, selected: String?) -> Unit = { _, _, _ -> }
    /**
     * Replaces the callback, so only one listener is held. The no-op default lets toOk run before
     * any listener is set.
     */
    fun setOnListener(l: (begin: String?, end: String?, selected: String?) -> Unit) { onListener = l }

    private lateinit var root: View
    private lateinit var tvBegin: TextView
    private lateinit var tvEnd: TextView
    private lateinit var dlgDate: DatePickerDialog
    private lateinit var sdf: SimpleDateFormat

    /**
     * All four constructors run the same setup, because the lateinit views, dialog and formatter
     * are assigned only here. The view inflates into itself, and one click handler serves both
     * text fields and every button.
     */
    constructor(context: Context) : super(context) {
        val service = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        root = service.inflate(R.layout.date_chosen, this, true)
        tvBegin = root.findViewById(R.id.tv_date_chosen_begin)
        tvEnd = root.findViewById(R.id.tv_date_chosen_end)
        tvBegin.setOnClickListener(this)
        tvEnd.setOnClickListener(this)
        root.findViewById<View>(R.id.iv_date_chosen_close).setOnClickListener(this)
        root.findViewById<Button>(R.id.btn_date_chosen_today).setOnClickListener(this)
        root.findViewById<Button>(R.id.btn_date_chosen_yesterday).setOnClickListener(this)
        root.findViewById<Button>(R.id.btn_date_chosen_week).setOnClickListener(this)
        root.findViewById<Button>(R.id.btn_date_chosen_month).setOnClickListener(this)
        root.findViewById<Button>(R.id.btn_date_chosen_ok).setOnClickListener(this)
        root.findViewById<Button>(R.id.btn_date_chosen_clear).setOnClickListener(this)
        // The dialog is created once and reused. It starts at today's date, and toPick later moves
        // it to the date already shown in a field.
        val calendar = Calendar.getInstance()
        dlgDate = DatePickerDialog(
            context,
            this,
            calendar[Calendar.YEAR],
            calendar[Calendar.MONTH],
            calendar[Calendar.DAY_OF_MONTH]
        )
        // This pattern is the only format the fields are written and parsed in.
        sdf = SimpleDateFormat("yyyy-MM-dd")
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val service = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        root = service.inflate(R.layout.date_chosen, this, true)
        tvBegin = root.findViewById(R.id.tv_date_chosen_begin)
        tvEnd = root.findViewById(R.id.tv_date_chosen_end)
        tvBegin.setOnClickListener(this)
        tvEnd.setOnClickListener(this)
        root.findViewById<View>(R.id.iv_date_chosen_close).setOnClickListener(this)
        root.findViewById<Button>(R.id.btn_date_chosen_today).setOnClickListener(this)
        root.findViewById<Button>(R.id.btn_date_chosen_yesterday).setOnClickListener(this)
        root.findViewById<Button>(R.id.btn_date_chosen_week).setOnClickListener(this)
        root.findViewById<Button>(R.id.btn_date_chosen_month).setOnClickListener(this)
        root.findViewById<Button>(R.id.btn_date_chosen_ok).setOnClickListener(this)
        root.findViewById<Button>(R.id.btn_date_chosen_clear).setOnClickListener(this)
        val calendar = Calendar.getInstance()
        dlgDate = DatePickerDialog(
            context,
            this,
            calendar[Calendar.YEAR],
            calendar[Calendar.MONTH],
            calendar[Calendar.DAY_OF_MONTH]
        )
        sdf = SimpleDateFormat("yyyy-MM-dd")
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        val service = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        root = service.inflate(R.layout.date_chosen, this, true)
        tvBegin = root.findViewById(R.id.tv_date_chosen_begin)
        tvEnd = root.findViewById(R.id.tv_date_chosen_end)
        tvBegin.setOnClickListener(this)
        tvEnd.setOnClickListener(this)
        root.findViewById<View>(R.id.iv_date_chosen_close).setOnClickListener(this)
        root.findViewById<Button>(R.id.btn_date_chosen_today).setOnClickListener(this)
        root.findViewById<Button>(R.id.btn_date_chosen_yesterday).setOnClickListener(this)
        root.findViewById<Button>(R.id.btn_date_chosen_week).setOnClickListener(this)
        root.findViewById<Button>(R.id.btn_date_chosen_month).setOnClickListener(this)
        root.findViewById<Button>(R.id.btn_date_chosen_ok).setOnClickListener(this)
        root.findViewById<Button>(R.id.btn_date_chosen_clear).setOnClickListener(this)
        val calendar = Calendar.getInstance()
        dlgDate = DatePickerDialog(
            context,
            this,
            calendar[Calendar.YEAR],
            calendar[Calendar.MONTH],
            calendar[Calendar.DAY_OF_MONTH]
        )
        sdf = SimpleDateFormat("yyyy-MM-dd")
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        val service = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        root = service.inflate(R.layout.date_chosen, this, true)
        tvBegin = root.findViewById(R.id.tv_date_chosen_begin)
        tvEnd = root.findViewById(R.id.tv_date_chosen_end)
        tvBegin.setOnClickListener(this)
        tvEnd.setOnClickListener(this)
        root.findViewById<View>(R.id.iv_date_chosen_close).setOnClickListener(this)
        root.findViewById<Button>(R.id.btn_date_chosen_today).setOnClickListener(this)
        root.findViewById<Button>(R.id.btn_date_chosen_yesterday).setOnClickListener(this)
        root.findViewById<Button>(R.id.btn_date_chosen_week).setOnClickListener(this)
        root.findViewById<Button>(R.id.btn_date_chosen_month).setOnClickListener(this)
        root.findViewById<Button>(R.id.btn_date_chosen_ok).setOnClickListener(this)
        root.findViewById<Button>(R.id.btn_date_chosen_clear).setOnClickListener(this)
        val calendar = Calendar.getInstance()
        dlgDate = DatePickerDialog(
            context,
            this,
            calendar[Calendar.YEAR],
            calendar[Calendar.MONTH],
            calendar[Calendar.DAY_OF_MONTH]
        )
        sdf = SimpleDateFormat("yyyy-MM-dd")
    }

    /**
     * 在界面上展示选择窗口
     * @param value 选择的时间拼接字符串
     */
    fun show(value: String?) {
        // isNullOrBlank treats null, an empty string and spaces alike, and it smart-casts value to
        // non-null for the split below.
        if (value.isNullOrBlank()) {
            tvBegin.text = ""
            tvEnd.text = ""
        } else {
            // "A~B" gives ["A", "B"]. A lone date gives one element, so the end field repeats it.
            // "~B" gives ["", "B"], leaving the begin field blank.
            val sa = value.split("~")
            tvBegin.text = sa[0]
            if (sa.size > 1) {
                tvEnd.text = sa[1]
            } else {
                tvEnd.text = sa[0] // 单日（toOk 在起止相同时只给一个日期）
            }
        }
        visibility = VISIBLE
    }

    /**
     * 在界面上展示选择窗口
     * @param begin 选择的开始日期
     * @param end 选择的结束日期
     */
    fun show(begin: Date?, end: Date?) {
        // A null date clears its field, so each bound can be blank on its own.
        if (begin == null) {
            tvBegin.text = ""
        } else {
            tvBegin.text = sdf.format(begin)
        }
        if (end == null) {
            tvEnd.text = ""
        } else {
            tvEnd.text = sdf.format(end)
        }
        visibility = VISIBLE
    }

    /**
     * A null id does nothing. Close hides the view without calling the callback, so edits made
     * since show are not reported.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            null -> {}
            R.id.iv_date_chosen_close -> {
                visibility = GONE
            }
            R.id.btn_date_chosen_today -> {
                toToday();
            }
            R.id.btn_date_chosen_yesterday -> {
                toYesterday()
            }
            R.id.btn_date_chosen_week -> {
                toWeek()
            }
            R.id.btn_date_chosen_month -> {
                toMonth()
            }
            R.id.tv_date_chosen_begin -> {
                toPick(false)
            }
            R.id.tv_date_chosen_end -> {
                toPick(true)
            }
            R.id.btn_date_chosen_ok -> {
                toOk()
            }
            // Both fields are emptied before committing, so the callback gets ("", "", null).
            R.id.btn_date_chosen_clear -> {
                tvBegin.text = ""
                tvEnd.text = ""
                toOk()
            }
        }
    }

    /**今天 */
    private fun toToday() {
        val date = sdf.format(Date())
        tvBegin.text = date
        tvEnd.text = date
        toOk()
    }

    /**昨天 */
    private fun toYesterday() {
        val calendar = Calendar.getInstance()
        // add rolls the month and year, so on the first of a month this yields the last day of the
        // previous month.
        calendar.add(Calendar.DAY_OF_MONTH, -1)
        val date = sdf.format(calendar.time)
        tvBegin.text = date
        tvEnd.text = date
        toOk()
    }

    /**本周 */
    private fun toWeek() {
        val calendar = Calendar.getInstance()
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, and the begin date is moved back to
        // Monday. Thursday (5) adds 2 - 5 = -3, Monday (2) adds 0, and Sunday goes back 6 days.
        // The end is always today.
        val week = calendar[Calendar.DAY_OF_WEEK]
        if (week <= 1) {
            calendar.add(Calendar.DAY_OF_MONTH, -6)
        } else {
            calendar.add(Calendar.DAY_OF_MONTH, 2 - week)
        }
        tvBegin.text = sdf.format(calendar.time)
        tvEnd.text = sdf.format(Date())
        toOk()
    }

    /**本月 */
    private fun toMonth() {
        val calendar = Calendar.getInstance()
        // Only the day changes, so begin is the 1st of the current month and end is today.
        calendar.set(Calendar.DAY_OF_MONTH, 1) //先定位到本月月初
        tvBegin.text = sdf.format(calendar.time)
        tvEnd.text = sdf.format(Date())
        toOk()
    }

    /**
     * Opens the dialog for one field and records which one it is. The chosen date arrives later in
     * onDateSet.
     */
    private fun toPick(isEnd: Boolean) {
        this.isEnd = isEnd
        val temp = if (isEnd) {
            // If the field is blank, the dialog keeps whatever date it last showed.
            if (tvEnd.text.isBlank()) {
                null
            } else {
                // The field text must be in yyyy-MM-dd form, because parse throws ParseException
                // on text it cannot read.
                sdf.parse(tvEnd.text.toString())
            }
        } else {
            if (tvBegin.text.isBlank()) {
                null
            } else {
                sdf.parse(tvBegin.text.toString())
            }
        }
        if (temp != null) {
            val c = Calendar.getInstance()
            c.time = temp
            // Calendar.MONTH is zero-based, which matches what updateDate expects.
            dlgDate.updateDate(c[Calendar.YEAR], c[Calendar.MONTH], c[Calendar.DAY_OF_MONTH])
        }
        dlgDate.show()
    }

    /**
     * Commits the current field texts. Every button except close reaches here, either directly or
     * through a preset.
     */
    private fun toOk() {
        val begin = tvBegin.text.toString()
        val end = tvEnd.text.toString()
        var selected: String? = null //默认清空
        // Both fields blank gives null. Equal texts give the single date. Otherwise the result is
        // "begin~end", so one blank field produces "A~" or "~B".
        if (begin.isNotBlank() || end.isNotBlank()) {
            selected = if (begin == end) {
                begin
            } else {
                "$begin~$end"
            }
        }
        // The raw texts are passed even when they are blank, and then the view hides.
        onListener(begin, end, selected)
        visibility = GONE
    }

    /**
     * The DatePicker month is zero-based, like Calendar.MONTH, so it is set unchanged. The time of
     * day comes from now, but the formatter drops it.
     */
    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.YEAR, year)
        calendar.set(Calendar.MONTH, month)
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        val date = sdf.format(calendar.time)
        // Only the chosen field changes. Nothing is reported until OK, a preset or clear calls
        // toOk.
        if (!isEnd) {
            tvBegin.text = date
        } else if (isEnd) {
            tvEnd.text = date
        }
    }
}
