/*
 * Form for recording an ad hoc field inspection. The user picks a plot, date, time, conclusion
 * tags, crops and photos, then saves. doSave validates the input into the shared Field vo. It then
 * uploads each new photo one at a time to /jpgUpload, and only after the last one posts vo with
 * the photo ids to /fm/field/save. A failed upload ends the chain without saving. A successful
 * save returns RESULT_OK.
 */
package com.albevel.ia.fm.ui.manage

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.albevel.ia.R
import com.albevel.ia.app.Api
import com.albevel.ia.app.ImageApi
import com.albevel.ia.app.Root
import com.albevel.ia.comp.adapter.CodeCheckAdapter
import com.albevel.ia.comp.adapter.ImgAdapter
import com.albevel.ia.comp.image.ImagePreviewActivity
import com.albevel.ia.data.api.StringResult
import com.albevel.ia.data.api.Vt
import com.albevel.ia.data.model.Img
import com.albevel.ia.data.model.Land
import com.albevel.ia.fm.ui.manage.adapter.LandAdapter
import com.albevel.ia.fm.ui.manage.vo.Field
import com.albevel.ia.http.GsonPost
import com.albevel.ia.http.PojoPost

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import org.json.JSONObject

/** 新增巡检（无任务的临时巡检） */
class FmFieldDetailActivity : AppCompatActivity(), View.OnClickListener, DatePickerDialog.OnDateSetListener,
    TimePickerDialog.OnTimeSetListener, AdapterView.OnItemSelectedListener {

    private lateinit var spLand: Spinner
    private lateinit var tvDate2: TextView
    private lateinit var tvTime2: TextView
    private lateinit var etResult: EditText
    private lateinit var etMemo: EditText
    private lateinit var tagAdapter: CodeCheckAdapter
    private lateinit var picAdapter: ImgAdapter
    private var land: Land? = null
    /**
     * Label whose picker dialog is open. onDateSet and onTimeSet write into it, so it is set
     * before each dialog is shown.
     */
    private var lastPick: TextView? = null
    /**
     * Checkbox ids for up to three crops of the selected plot, in the index order passed to
     * Land.getCrop.
     */
    private val crops = arrayOf(R.id.cb_crop1, R.id.cb_crop2, R.id.cb_crop3)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fm_field_detail)
        findViewById<View>(R.id.iv_back).setOnClickListener(this)
        findViewById<View>(R.id.btn_camera).setOnClickListener(this)
        findViewById<View>(R.id.btn_save).setOnClickListener(this)
        etResult = findViewById(R.id.et_result)
        etMemo = findViewById(R.id.et_memo)

        spLand = findViewById(R.id.sp_land)
        spLand.onItemSelectedListener = this
        spLand.adapter = LandAdapter(this, "请选择地块")

        tvDate2 = findViewById(R.id.tv_date2)
        tvTime2 = findViewById(R.id.tv_time2)
        tvDate2.setOnClickListener(this)
        tvTime2.setOnClickListener(this)
        // Both labels start at the current time. substring(0, 10) is the yyyy-MM-dd part, and
        // substring(11) skips the space to leave HH:mm.
        val now = SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date())
        tvDate2.text = now.substring(0, 10)
        tvTime2.text = now.substring(11)

        tagAdapter = CodeCheckAdapter(this, "1007")
        // Four tag columns; the values checked here become vo.tags on save.
        findViewById<RecyclerView>(R.id.rv_tag).apply {
            layoutManager = StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL)
            adapter = tagAdapter
        }

        // Photo thumbnails have no titles and can be deleted. Tapping one that has a uri opens the
        // full-screen preview.
        picAdapter = ImgAdapter(this, ImgAdapter.Options().apply { hideTitle = true; deletable = true }) {
            it.uri?.let { uri -> startActivity(ImagePreviewActivity.createIntent(this, uri)) }
        }
        findViewById<RecyclerView>(R.id.rv_pic).apply {
            layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
            adapter = picAdapter
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_back -> finish()
            R.id.tv_date2 -> {
                lastPick = tvDate2
                val c = Calendar.getInstance()
                // If the label does not parse, the calendar stays at today, so the dialog still
                // opens.
                try { c.time = SimpleDateFormat("yyyy-MM-dd").parse(tvDate2.text.toString())!! } catch (ignore: Exception) {}
                DatePickerDialog(this, this, c[Calendar.YEAR], c[Calendar.MONTH], c[Calendar.DAY_OF_MONTH]).show()
            }
            R.id.tv_time2 -> {
                lastPick = tvTime2
                // A malformed time falls back to 0 for the missing part: "7" opens the dialog at
                // 07:00.
                val siz = tvTime2.text.split(":")
                TimePickerDialog(this, this, siz[0].toIntOrNull() ?: 0, siz.getOrNull(1)?.toIntOrNull() ?: 0, true).show()
            }
            // The chosen image comes back in onActivityResult under REQUEST_PICK_IMAGE.
            R.id.btn_camera -> startActivityForResult(ImageApi.getPickImageChooserIntent(this, null, "选择照片"), REQUEST_PICK_IMAGE)
            R.id.btn_save -> doSave()
        }
    }

    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        // DatePicker months are zero-based, hence month + 1.
        lastPick!!.text = String.format("%04d-%02d-%02d", year, month + 1, dayOfMonth)
    }

    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        lastPick!!.text = String.format("%02d:%02d", hourOfDay, minute)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        // With no plot selected, bindCrop with null unchecks and hides every crop box.
        land = null
        crops.forEach { bindCrop(findViewById(it), null) }
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        land = spLand.selectedItem as Land
        // Each box shows one crop of the plot. A null from getCrop hides and unchecks that box.
        crops.forEachIndexed { i, cb -> bindCrop(findViewById(cb), land!!.getCrop(i)) }
    }

    private fun bindCrop(cb: CheckBox, vt: Vt?) {
        // Crops start checked. The Vt kept in the tag is read back by doSave.
        cb.isChecked = vt != null
        cb.visibility = if (vt == null) View.GONE else View.VISIBLE
        cb.tag = vt
        cb.text = vt?.text
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_PICK_IMAGE) {
            // Only the URI is kept for now; the image is compressed and uploaded when saving.
            ImageApi.getPickImageResultUri(data)?.let { picAdapter.append(Img(null, it)) }
        }
    }

    /**
     * Filled by doSave and completed with photo ids by toSave. The object is reused, so a retried
     * save overwrites the same fields.
     */
    private val vo = Field()

    private fun doSave() {
        if (land == null || land!!.id.isNullOrEmpty()) {
            Api.alert(this, "请选择农场和地块")
            return
        }
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm")
        try {
            // Parsing and reformatting rejects labels that do not parse and normalizes the rest.
            // Seconds are fixed, giving "yyyy-MM-dd HH:mm:00".
            vo.time = "${format.format(format.parse("${tvDate2.text} ${tvTime2.text}")!!)}:00"
        } catch (ex: Exception) {
            tvTime2.error = "请选择有效的巡检时间"
            return
        }
        vo.tags = tagAdapter.checkdValues
        if (vo.tags!!.isEmpty()) {
            Api.alert(this, "您至少选择一个巡视结论")
            return
        }
        // Only checked boxes count. Their Vt tags are joined by commas into parallel code and name
        // lists, e.g. two crops give "a,b" for both.
        val checked = crops.map { findViewById<CheckBox>(it) }.filter { it.isChecked }.map { it.tag as Vt }
        vo.farm = Root.user.org
        vo.land = land!!.id
        vo.cropCode = checked.joinToString(",") { it.value }
        vo.cropName = checked.joinToString(",") { it.text ?: "" }
        vo.result = etResult.text.toString()
        vo.memo = etMemo.text.toString()

        Api.showLoading(this, "数据上传中，请耐心等待")
        // The loading dialog stays up through the whole chain, and each exit below hides it.
        upload(0)
    }

    // 逐张上传照片，全部成功后保存
    private fun upload(i: Int) {
        val items = picAdapter.items
        // Past the last photo, this collects the server id of every photo that has one, whether it
        // was uploaded just now or on an earlier attempt.
        if (i >= items.size) {
            toSave(items.mapNotNull { it.pic })
            return
        }
        val img = items[i]
        // A photo without a bitmap is compressed from its URI.
        val bmp = img.bitmap ?: ImageApi.compress(contentResolver, img.uri, 800, 640)
        // Photos that already have a server id are skipped, so a retry after a failed upload sends
        // only the rest. Photos that cannot be decoded are skipped as well.
        if (img.pic != null || bmp == null) {
            upload(i + 1)
            return
        }
        val json = JSONObject()
        json.put("value", ImageApi.toBase64(ImageApi.compress(bmp, 800, 640)))
        Root.http(GsonPost("/jpgUpload", StringResult::class.java, json, {
            // The id is stored on the item before the next call, so uploads run strictly one at a
            // time in list order.
            if (it.code >= 0 && it.data != null) {
                img.pic = it.data
                upload(i + 1)
            } else {
                Api.hideLoading()
                Toast.makeText(this, it.msg ?: "上传失败", Toast.LENGTH_LONG).show()
            }
        }, {
            Api.hideLoading()
            Toast.makeText(this, "上传失败", Toast.LENGTH_LONG).show()
        }))
    }

    private fun toSave(pics: List<String>) {
        vo.pics = pics
        // A negative code means the server refused the save; anything else closes the form.
        Root.http(PojoPost("/fm/field/save", StringResult::class.java, vo, {
            Api.hideLoading()
            if (it.code < 0) {
                Toast.makeText(this, it.msg ?: "保存失败", Toast.LENGTH_LONG).show()
            } else {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }, {
            Api.hideLoading()
            Toast.makeText(this, "保存失败", Toast.LENGTH_LONG).show()
        }))
    }

    companion object {
        const val REQUEST_PICK_IMAGE = 100
    }
}
