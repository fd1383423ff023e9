/*
 * Collects a field task on one screen: a date, a time, a land plot from a spinner, up to three of
 * that plot's crops as checkboxes, an optional assignee and a memo, then posts them as a
 * FieldTask. The date and time views share one pair of dialog callbacks, which write into
 * whichever view is stored in lastPick. Choosing a plot in the spinner sets land and stores each
 * crop's Vt in a checkbox tag. doSave reads those tags into comma-joined code and name lists,
 * sends the request, and ends the screen with RESULT_OK only when the response code is not
 * negative.
 */
package com.albevel.ia.fm.ui.manage

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.albevel.ia.R
import com.albevel.ia.app.Api
import com.albevel.ia.app.Root
import com.albevel.ia.comp.ui.UserChosenView
import com.albevel.ia.data.api.StringResult
import com.albevel.ia.data.api.Vt
import com.albevel.ia.data.model.Land
import com.albevel.ia.data.model.User
import com.albevel.ia.fm.ui.manage.adapter.LandAdapter
import com.albevel.ia.fm.ui.manage.vo.FieldTask
import com.albevel.ia.http.PojoPost
import com.albevel.ia.util.KeyboardUtils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class FmFieldTaskDetailActivity : AppCompatActivity(), View.OnClickListener,
    DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, AdapterView.OnItemSelectedListener {
    private lateinit var rootView: View
    private lateinit var tvDate1: TextView
    private lateinit var tvTime1: TextView
    private lateinit var spLand: Spinner
    private lateinit var tvUser: TextView
    private lateinit var ucUser: UserChosenView
    private var land: Land? = null
    private lateinit var etMemo: EditText
    private lateinit var landAdapter: LandAdapter
    /**
     * The text view whose picker dialog is open; toPickDate and toPickTime set it before showing a
     * dialog, because onDateSet and onTimeSet write into it with !!.
     */
    var lastPick: TextView? = null

    /**
     * Null means no assignee, and doSave then sends a null euser.
     */
    private var user: User? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fm_field_task_detail)


        // Clicks on the bare content area only hide the soft keyboard; see onClick.
        rootView = window.decorView.findViewById<View>(android.R.id.content)
        rootView.setOnClickListener(this)
        findViewById<View>(R.id.iv_back).setOnClickListener(this)

        tvDate1 = findViewById(R.id.tv_date1)
        tvTime1 = findViewById(R.id.tv_time1)
        spLand = findViewById(R.id.sp_land)
        tvUser = findViewById(R.id.tv_user)
        etMemo = findViewById(R.id.et_memo)

        tvDate1.setOnClickListener(this)
        tvTime1.setOnClickListener(this)
        tvUser.setOnClickListener(this)
        findViewById<Button>(R.id.btn_save).setOnClickListener(this)


        // Formats the current moment once and splits it: the first 10 characters are the date part
        // and everything after index 11, past the space, is the HH:mm part.
        val sf = SimpleDateFormat("yyyy-MM-dd HH:mm")
        val dateS = sf.format(Date())
        tvDate1.text = dateS.substring(0, 10)
        tvTime1.text = dateS.substring(11)

        spLand.onItemSelectedListener = this
        landAdapter = LandAdapter(this, "请选择地块")
        spLand.adapter = landAdapter

        ucUser = findViewById(R.id.uc_user)
        ucUser.init(false, "当前不指派")
        // A null pick clears the assignment and restores the placeholder text; a non-null pick
        // must carry a name because of the !!.
        ucUser.setOnListener {
            user = it
            tvUser.text = if (it == null) "待指派" else it.name!!
        }

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            android.R.id.content -> KeyboardUtils.hideKeyboard(v)
            R.id.iv_back -> finish()
            R.id.tv_date1 -> toPickDate(v as TextView)
            R.id.tv_time1 -> toPickTime(v as TextView)
            R.id.tv_user -> choseUser()
            R.id.btn_save -> doSave()
        }
    }

    /**
     * DatePicker months are zero-based, so 1 is added; month 0 and day 5 become "-01-05" after the
     * year.
     */
    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        lastPick!!.text = String.format("%04d-%02d-%02d", year, month + 1, dayOfMonth)
    }

    /**
     * Pads each part to two digits, so hour 9 and minute 5 become "09:05".
     */
    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        lastPick!!.text =
            "${if (hourOfDay > 9) hourOfDay.toString() else "0$hourOfDay"}:${if (minute > 9) minute.toString() else "0$minute"}"
    }

    /**
     * Starts the dialog at the date already shown in the view, or at today when the text is blank.
     */
    private fun toPickDate(v: TextView) {
        lastPick = v
        var date: Date? = null
        this.lastPick!!.apply {
            val text = this.text
            if (!text.isNullOrBlank()) {
                date = SimpleDateFormat("yyyy-MM-dd").parse(text.toString())
            }
        }
        if (date != null) {
            val instance = Calendar.getInstance().apply {
                time = date!!
            }
            DatePickerDialog(
                this,
                this,
                instance.get(Calendar.YEAR),
                instance.get(Calendar.MONTH),
                instance.get(Calendar.DAY_OF_MONTH)
            ).show()
        } else {
            val instance = Calendar.getInstance()
            DatePickerDialog(
                this,
                this,
                instance.get(Calendar.YEAR),
                instance.get(Calendar.MONTH),
                instance.get(Calendar.DAY_OF_MONTH)
            ).show()
        }
    }

    /**
     * Splits the shown "HH:mm" text into hour and minute for a 24-hour dialog; blank text starts
     * it at 00:00.
     */
    private fun toPickTime(v: TextView) {
        lastPick = v
        this.lastPick!!.apply {
            val text = this.text
            if (!text.isNullOrBlank()) {
                text.split(":").apply {
                    TimePickerDialog(
                        this@FmFieldTaskDetailActivity, this@FmFieldTaskDetailActivity,
                        this[0].toInt(), this[1].toInt(), true
                    ).apply {
                        show()
                    }
                }

            } else {
                TimePickerDialog(
                    this@FmFieldTaskDetailActivity, this@FmFieldTaskDetailActivity,
                    0, 0, true
                ).apply {
                    show()
                }
            }
        }
    }

    /**
     * With no plot selected, land is cleared and all three crop boxes are hidden and unchecked, so
     * doSave rejects the save.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {
        land = null
        bindCrop(findViewById(R.id.cb_crop1), null)
        bindCrop(findViewById(R.id.cb_crop2), null)
        bindCrop(findViewById(R.id.cb_crop3), null)
    }

    /**
     * Crop indexes 0 to 2 map to the three boxes in order; a null crop hides its box.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        land = spLand.selectedItem as Land
        bindCrop(findViewById(R.id.cb_crop1), land!!.getCrop(0))
        bindCrop(findViewById(R.id.cb_crop2), land!!.getCrop(1))
        bindCrop(findViewById(R.id.cb_crop3), land!!.getCrop(2))
    }

    /**
     * Hidden boxes are also unchecked and untagged, so doSave never casts a null tag; visible
     * boxes start checked, so every crop of the plot is included unless it is unticked.
     */
    private fun bindCrop(cb: CheckBox, vt: Vt?) {
        if (vt == null) {
            cb.isChecked = false
            cb.visibility = View.GONE
            cb.tag = null
        } else {
            cb.isChecked = true
            cb.visibility = View.VISIBLE
            cb.tag = vt
            cb.text = vt.text
        }
    }

    private fun choseUser() {
        ucUser.show(user?.id)
    }

    /**
     * One instance is kept for the activity and its fields are overwritten on each save attempt.
     */
    var vo: FieldTask = FieldTask()


    private fun doSave() {
        val sf = SimpleDateFormat("yyyy-MM-dd HH:mm")
        try {
            // The parse-then-format round trip normalises the combined date and time text and adds
            // seconds, so "09:05" is sent as "09:05:00" after the date.
            vo.ptime = "${sf.format(sf.parse("${tvDate1.text} ${tvTime1.text}")!!)}:00"
        } catch (ignore: Exception) {
            tvTime1.error = "请选择有效的巡检时间"
        }
        // A plot with a missing or empty id counts as no plot.
        if (land == null || land!!.id.isNullOrEmpty()) {
            Api.alert(this, "请选择农场和地块")
            return
        }

        vo.land = land!!.id
        // Each checked box appends a comma and then its value, so two checked crops with values A
        // and B build ",A,B"; the lead comma is stripped below to give "A,B".
        vo.cropCode = ""
        vo.cropName = ""
        if (findViewById<CheckBox>(R.id.cb_crop1).isChecked) {
            val vt = findViewById<CheckBox>(R.id.cb_crop1).tag as Vt
            vo.cropCode = "${vo.cropCode},${vt.value}"
            vo.cropName = "${vo.cropName},${vt.text}"
        }
        if (findViewById<CheckBox>(R.id.cb_crop2).isChecked) {
            val vt = findViewById<CheckBox>(R.id.cb_crop2).tag as Vt
            vo.cropCode = "${vo.cropCode},${vt.value}"
            vo.cropName = "${vo.cropName},${vt.text}"
        }
        if (findViewById<CheckBox>(R.id.cb_crop3).isChecked) {
            val vt = findViewById<CheckBox>(R.id.cb_crop3).tag as Vt
            vo.cropCode = "${vo.cropCode},${vt.value}"
            vo.cropName = "${vo.cropName},${vt.text}"
        }

        // drop the leading comma of the joined lists
        if (vo.cropCode!!.isNotEmpty())
            vo.cropCode = vo.cropCode!!.substring(1)
        if (vo.cropName!!.isNotEmpty())
            vo.cropName = vo.cropName!!.substring(1)

        vo.euser = user?.id
        vo.memo = etMemo.text.toString()

        // The loading indicator is hidden in both the result and the error callback.
        Api.showLoading(this, "数据上传中，请耐心等待")
        Root.http(
            PojoPost<StringResult>(
                "/fm/field/task/save",
                StringResult::class.java,
                vo, {
                    Api.hideLoading()
                    // A negative code is a failure and shows the server message, or a default
                    // text; any other code reports RESULT_OK to the caller and closes.
                    when {
                        (it.code < 0) -> Toast.makeText(this, it.msg ?: "保存失败", Toast.LENGTH_LONG).show()
                        else -> {
                            setResult(RESULT_OK)
                            finish()
                        }
                    }
                }, {
                    // Runs when the request itself fails; the screen stays open so the user can
                    // try again.
                    Toast.makeText(this, "保存失败", Toast.LENGTH_LONG).show()
                    Api.hideLoading()
                }
            )
        )
    }
}
