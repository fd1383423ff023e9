/*
 * Collects a work record for a plot and saves it: the plot and its crops, start and end time, work
 * item, quantity, resources used and site photos. Choosing a plot in spLand fills up to three crop
 * check boxes from that plot. The shared date and time listeners write into whichever text view
 * was tapped last. doSave validates the selections and fills the Work object vo. uploadPic then
 * sends the photos one at a time, each success starting the next, and toSave posts vo once every
 * photo has been handled.
 */
package com.albevel.ia.fm.ui.manage

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.android.volley.Response
import com.albevel.ia.R
import com.albevel.ia.app.Api
import com.albevel.ia.app.ImageApi
import com.albevel.ia.app.Root
import com.albevel.ia.comp.adapter.CodeAdapter
import com.albevel.ia.comp.adapter.ImgAdapter
import com.albevel.ia.comp.adapter.RecyclerLinearLayoutManager
import com.albevel.ia.comp.image.ImagePreviewActivity
import com.albevel.ia.data.api.StringResult
import com.albevel.ia.data.api.Vt
import com.albevel.ia.data.model.Img
import com.albevel.ia.data.model.Land
import com.albevel.ia.fm.ui.manage.adapter.LandAdapter
import com.albevel.ia.fm.ui.manage.adapter.WorkResourceAdapter
import com.albevel.ia.fm.ui.manage.vo.Work
import com.albevel.ia.http.GsonPost
import com.albevel.ia.http.PojoPost
import com.albevel.ia.util.KeyboardUtils
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * 作业登记：地块、作物、时间、作业项、作业量、资源投入、现场照片
 */
class FmWorkActivity : AppCompatActivity(), View.OnClickListener,
    DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, AdapterView.OnItemSelectedListener {
    private lateinit var tvDate1: TextView
    private lateinit var tvTime1: TextView
    private lateinit var tvDate2: TextView
    private lateinit var tvTime2: TextView
    private lateinit var spLand: Spinner
    private lateinit var spItem: Spinner
    private lateinit var etWn: EditText
    private lateinit var etWu: EditText
    private lateinit var etMemo: EditText
    private lateinit var rbStatus1: RadioButton
    private lateinit var rvResource: RecyclerView
    private lateinit var resourceAdapter: WorkResourceAdapter
    private lateinit var picAdapter: ImgAdapter
    private var land: Land? = null
    /**
     * The date or time view that the open picker writes to; it is set just before each picker is
     * shown.
     */
    var lastPick: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fm_work)

        // Tapping the content area outside other controls hides the keyboard.
        window.decorView.findViewById<View>(android.R.id.content).setOnClickListener(this)
        findViewById<View>(R.id.iv_back).setOnClickListener(this)
        tvDate1 = findViewById(R.id.tv_date1)
        tvTime1 = findViewById(R.id.tv_time1)
        tvDate2 = findViewById(R.id.tv_date2)
        tvTime2 = findViewById(R.id.tv_time2)
        spLand = findViewById(R.id.sp_land)
        spItem = findViewById(R.id.sp_item)
        etWn = findViewById(R.id.et_wn)
        etWu = findViewById(R.id.et_wu)
        etMemo = findViewById(R.id.et_memo)
        rbStatus1 = findViewById(R.id.rb_status1)
        for (v in listOf(tvDate1, tvTime1, tvDate2, tvTime2)) v.setOnClickListener(this)
        findViewById<View>(R.id.btn_camera).setOnClickListener(this)
        findViewById<View>(R.id.btn_save).setOnClickListener(this)

        // One formatted timestamp is split by position. The first 10 characters are yyyy-MM-dd and
        // the text from index 11 on is HH:mm, so both rows start at the current time.
        val now = SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date())
        tvDate1.text = now.substring(0, 10)
        tvTime1.text = now.substring(11)
        tvDate2.text = now.substring(0, 10)
        tvTime2.text = now.substring(11)

        // Choosing a plot refreshes the crop boxes through onItemSelected.
        spLand.adapter = LandAdapter(this, "请选择地块")
        spLand.onItemSelectedListener = this
        spItem.adapter = CodeAdapter(this, "1001", "请选择作业项")

        // 资源类别按钮，tag 为类别代码
        rvResource = findViewById(R.id.rv_resource)
        rvResource.layoutManager = RecyclerLinearLayoutManager(this)
        resourceAdapter = WorkResourceAdapter(this)
        rvResource.adapter = resourceAdapter
        // Every child of ll_res is made clickable, and its tag must be a String or the cast
        // throws.
        for (v in findViewById<LinearLayout>(R.id.ll_res).children) {
            v.setOnClickListener { resourceAdapter.add(it.tag as String) }
        }

        val picOpt = ImgAdapter.Options()
        picOpt.hideTitle = true
        picOpt.deletable = true
        // Tapping a photo opens a preview only when that photo has a Uri.
        picAdapter = ImgAdapter(this, picOpt) {
            it.uri?.let { uri -> startActivity(ImagePreviewActivity.createIntent(this, uri)) }
        }
        val rvPic = findViewById<RecyclerView>(R.id.rv_pic)
        // Photos are shown in two vertical staggered columns.
        rvPic.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        rvPic.adapter = picAdapter
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            android.R.id.content -> KeyboardUtils.hideKeyboard(v)
            R.id.iv_back -> finish()
            R.id.tv_date1, R.id.tv_date2 -> toPickDate(v as TextView)
            R.id.tv_time1, R.id.tv_time2 -> toPickTime(v as TextView)
            R.id.btn_camera -> startActivityForResult(ImageApi.getPickImageChooserIntent(this, null, "选择照片"), REQUEST_PICK_IMAGE)
            R.id.btn_save -> doSave()
        }
    }

    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        // The dialog's month is zero-based, so month 0 becomes 01. This keeps the yyyy-MM-dd form
        // that toPickDate parses.
        lastPick!!.text = String.format("%04d-%02d-%02d", year, month + 1, dayOfMonth)
    }

    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        lastPick!!.text = String.format("%02d:%02d", hourOfDay, minute)
    }

    private fun toPickDate(v: TextView) {
        lastPick = v
        val c = Calendar.getInstance()
        // The picker opens at the date already shown, so the text must stay in yyyy-MM-dd or the
        // parse fails.
        c.time = SimpleDateFormat("yyyy-MM-dd").parse(v.text.toString())!!
        DatePickerDialog(this, this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun toPickTime(v: TextView) {
        lastPick = v
        // Expects HH:mm. For example, "08:30" opens the picker at 8 and 30 in 24-hour mode.
        val hm = v.text.split(":")
        TimePickerDialog(this, this, hm[0].toInt(), hm[1].toInt(), true).show()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        // Clears the plot and hides all three crop boxes.
        land = null
        bindCrop(findViewById(R.id.cb_crop1), null)
        bindCrop(findViewById(R.id.cb_crop2), null)
        bindCrop(findViewById(R.id.cb_crop3), null)
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Casts the selected item, so it must be a Land. Each crop box gets the plot's crop at
        // index 0, 1 or 2, and a null crop hides its box.
        land = spLand.selectedItem as Land
        bindCrop(findViewById(R.id.cb_crop1), land!!.getCrop(0))
        bindCrop(findViewById(R.id.cb_crop2), land!!.getCrop(1))
        bindCrop(findViewById(R.id.cb_crop3), land!!.getCrop(2))
    }

    private fun bindCrop(cb: CheckBox, vt: Vt?) {
        // A crop that is present starts checked, and its Vt is kept in the tag for doSave to read.
        cb.isChecked = vt != null
        cb.visibility = if (vt == null) View.GONE else View.VISIBLE
        cb.tag = vt
        cb.text = vt?.text
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_PICK_IMAGE) {
            // getPickImageResultUri falls back to the last camera Uri when the result carries no
            // data. The resulting Uri is appended as a new Img.
            ImageApi.getPickImageResultUri(data)?.let { picAdapter.append(Img(null, it)) }
        }
    }

    /**
     * Filled by doSave and completed by uploadPic, which adds the photo strings before toSave
     * posts it.
     */
    private val vo = Work()

    private fun doSave() {
        // A plot must be selected and must have a non-empty id.
        if (land == null || land!!.id.isNullOrEmpty()) {
            Api.alert(this, "请选择地块")
            return
        }
        // The work item must have a non-empty code value.
        val item = spItem.selectedItem as Vt?
        if (item == null || item.value.isEmpty()) {
            Api.alert(this, "请选择作业项")
            return
        }
        vo.land = land!!.id
        // Only checked boxes count, and their tags must hold a Vt. For example, the first and
        // third boxes checked with values x and z give cropCode "x,z", with the names joined the
        // same way.
        val crops = listOf<CheckBox>(findViewById(R.id.cb_crop1), findViewById(R.id.cb_crop2), findViewById(R.id.cb_crop3))
            .filter { it.isChecked }.map { it.tag as Vt }
        vo.cropCode = crops.joinToString(",") { it.value }
        vo.cropName = crops.joinToString(",") { it.text ?: "" }
        // Seconds are appended to give yyyy-MM-dd HH:mm:ss.
        vo.stime = "${tvDate1.text} ${tvTime1.text}:00"
        vo.etime = "${tvDate2.text} ${tvTime2.text}:00"
        vo.itemCode = item.value
        vo.itemName = item.text
        // A blank or non-numeric quantity is stored as null rather than rejected.
        vo.wn = etWn.text.toString().toDoubleOrNull()
        vo.wu = etWu.text.toString()
        vo.eu = Root.user.id
        vo.memo = etMemo.text.toString()
        // A checked rbStatus1 sends "1"; anything else sends "2".
        vo.status = if (rbStatus1.isChecked) "1" else "2"
        vo.resources = resourceAdapter.getData(rvResource)

        Api.showLoading(this, "数据上传中，请耐心等待")
        // The loading indicator stays up across all photo uploads and the final save, and toSave
        // hides it.
        uploadPic(0, ArrayList())
    }

    /** 逐张上传现场照片，全部完成后保存 */
    private fun uploadPic(index: Int, pics: ArrayList<String>) {
        // Base case: once index passes the last photo, the collected strings are stored and the
        // record is saved.
        if (index >= picAdapter.items.size) {
            vo.pics = pics
            toSave()
            return
        }
        // Decoded and shrunk to fit 800x640. A photo that cannot be read is skipped without a
        // message.
        val bitmap = ImageApi.compress(contentResolver, picAdapter.items[index].uri, 800, 640)
        if (bitmap == null) {
            uploadPic(index + 1, pics)
            return
        }
        val baos = ByteArrayOutputStream()
        // Encoded as a full-quality JPEG and sent as Base64 in the value field, the same steps
        // that ImageApi.toBase64 takes.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        val json = JSONObject()
        json.put("value", Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT))
        Root.http(GsonPost("/jpgUpload", StringResult::class.java, json,
            Response.Listener {
                // A success with returned data records that string and uploads the next photo. A
                // failure ends the chain, so toSave is not reached.
                if (it.code >= 0 && it.data != null) {
                    pics.add(it.data!!)
                    uploadPic(index + 1, pics)
                } else {
                    Api.error(this, it.msg ?: "上传失败")
                }
            },
            Response.ErrorListener { Api.error(this, "上传失败") }))
    }

    private fun toSave() {
        // Sends vo itself. Success returns RESULT_OK to the caller and closes this screen.
        Root.http(PojoPost("/fm/work/save", StringResult::class.java, vo,
            Response.Listener {
                Api.hideLoading()
                if (it.code < 0) {
                    Toast.makeText(this, it.msg ?: "保存失败", Toast.LENGTH_LONG).show()
                } else {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            },
            Response.ErrorListener {
                Api.hideLoading()
                Toast.makeText(this, "保存失败", Toast.LENGTH_LONG).show()
            }))
    }

    companion object {
        private const val REQUEST_PICK_IMAGE = 100
    }
}
