/*
 * Records how one field task was handled. It loads the task named by the "id" extra and shows its
 * details, then collects an inspection date and time, checked conclusion tags, result and memo
 * text, and photos. Saving happens in two stages: doSave fills the shared Field vo and starts a
 * Base64 JPEG upload for each photo that has no server name yet, then a one-second Timer polls the
 * image list until every item has its pic and calls toSave, which posts vo to /fm/field/save.
 * doSave opens the loading dialog, and either toSave's response or the timer giving up closes it.
 * The date and time pickers report back through lastPick, which is set just before each dialog
 * opens.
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
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.android.volley.Response
import com.albevel.ia.R
import com.albevel.ia.app.Api
import com.albevel.ia.app.ImageApi
import com.albevel.ia.comp.image.ImagePreviewActivity
import com.albevel.ia.app.Root
import com.albevel.ia.comp.adapter.CodeCheckAdapter
import com.albevel.ia.comp.adapter.ImgAdapter
import com.albevel.ia.data.api.StringResult
import com.albevel.ia.data.model.Img
import com.albevel.ia.fm.ui.manage.vo.Field
import com.albevel.ia.fm.ui.manage.vo.FieldTask
import com.albevel.ia.http.GsonPost
import com.albevel.ia.http.PojoPost
import com.albevel.ia.util.KeyboardUtils

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Timer
import java.util.TimerTask

import org.json.JSONObject

class FmFieldTaskDealActivity : AppCompatActivity(), View.OnClickListener, DatePickerDialog.OnDateSetListener,
    TimePickerDialog.OnTimeSetListener {

  private lateinit var tvDate1: TextView
  private lateinit var tvLand: TextView
  private lateinit var tvCrop: TextView
  private lateinit var tvUser: TextView
  private lateinit var tvMemo: TextView

  private lateinit var tvDate2: TextView
  private lateinit var tvTime2: TextView
  private lateinit var rvTag: RecyclerView
  private lateinit var rvPic: RecyclerView
  private lateinit var etResult: EditText

  private lateinit var rootView: View
  private lateinit var etMemo: EditText
  private lateinit var btnCamera: Button

  private lateinit var tagAdapter: CodeCheckAdapter
  private lateinit var picAdapter: ImgAdapter

  /**
   * Set only by a successful load. doSave refuses to save while it is null, so without an "id"
   * extra the screen can never save.
   */
  var task: FieldTask? = null
  /**
   * The text view whose picker dialog is open. onDateSet and onTimeSet write into it and assert
   * that it is non-null.
   */
  var lastPick: TextView? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_fm_field_task_deal)

    val id = intent.getStringExtra("id")

    rootView = window.decorView.findViewById(android.R.id.content)
    rootView.setOnClickListener(this)
    findViewById<View>(R.id.iv_back).setOnClickListener(this)

    tvDate1 = findViewById(R.id.tv_date1)
    tvLand = findViewById(R.id.tv_land)
    tvCrop = findViewById(R.id.tv_crop)
    tvUser = findViewById(R.id.tv_user)
    tvMemo = findViewById(R.id.tv_memo)

    tvDate2 = findViewById(R.id.tv_date2)
    tvTime2 = findViewById(R.id.tv_time2)
    rvTag = findViewById(R.id.rv_tag)
    etResult = findViewById(R.id.et_result)
    btnCamera = findViewById(R.id.btn_camera)
    rvPic = findViewById(R.id.rv_pic)
    etMemo = findViewById(R.id.et_memo)

    tvDate2.setOnClickListener(this)
    tvTime2.setOnClickListener(this)

    btnCamera.setOnClickListener(this)

    findViewById<Button>(R.id.btn_save).setOnClickListener(this)


    // "yyyy-MM-dd HH:mm" gives 16 characters: characters 0 to 9 are the date, and from 11 onward
    // is the "HH:mm" time that toPickTime later splits on ":".
    val format = SimpleDateFormat("yyyy-MM-dd HH:mm")
    val now = format.format(Date())
    tvDate2.text = now.substring(0, 10)
    tvTime2.text = now.substring(11)



    // The tags checked here become vo.tags on save, and doSave needs at least one.
    tagAdapter = CodeCheckAdapter(this, "1007")
    rvTag.layoutManager = StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL)
    rvTag.adapter = tagAdapter


    val picOpt = ImgAdapter.Options()
    picOpt.hideTitle = true
    picOpt.deletable = true
    // Tapping a photo opens a preview only when that image has a uri.
    picAdapter = ImgAdapter(this, picOpt) {
      it.uri?.let { uri -> startActivity(ImagePreviewActivity.createIntent(this, uri)) }
    }
    rvPic.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
    rvPic.adapter = picAdapter


    if (id != null) {
      loadData(id)
    }

  }

  private fun loadData(id: String) {
    Root.http(GsonPost("/fm/field/task/get/$id", FieldTask::class.java,
      Response.Listener {
        // A null body alerts and leaves task null, which later blocks saving.
        if (it == null) {
          Api.alert(this, "无获取任务信息")
        } else {
          task = it
          tvDate1.text = it.ptime
          tvLand.text = it.landName
          tvCrop.text = it.cropName
          tvUser.text = it.euserName
          tvMemo.text = it.memo
        }
      }, FieldTaskLoadErrorListener))
  }

  override fun onClick(v: View?) {
    val id = v?.id
    when {
      id == null -> {}
      // Tapping the bare content area hides the soft keyboard.
      id == android.R.id.content -> {
        KeyboardUtils.hideKeyboard(v)
      }
      id == R.id.iv_back -> {
        this.finish()
      }
      id == R.id.tv_date2 -> {
        toPickDate(v as TextView)
      }
      id == R.id.tv_time2 -> {
        toPickTime(v as TextView)
      }
      id == R.id.btn_camera -> {
        addPic()
      }
      id == R.id.btn_save -> {
        doSave()
      }
    }
  }

  override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
    // Pads hour and minute to two digits, so 9 and 5 become "09:05", the form that toPickTime and
    // doSave parse.
    lastPick!!.text = "${if (hourOfDay > 9) hourOfDay.toString() else "0$hourOfDay"}:${if (minute > 9) minute.toString() else "0$minute"}"
  }

  override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
    // DatePicker months are 0-based, so month 0 is written as "01".
    lastPick!!.text = String.format("%04d-%02d-%02d", year, month + 1, dayOfMonth)
  }

  private fun toPickDate(v: TextView) {
    lastPick = v
    var date: Date? = null
    val old = v.text
    // Non-blank text must read "yyyy-MM-dd". Blank text falls back to today.
    if (!old.isBlank()) {
      date = SimpleDateFormat("yyyy-MM-dd").parse(old.toString())
    }
    if (date != null) {
      val calendar = Calendar.getInstance()
      calendar.time = date
      DatePickerDialog(this, this, calendar[Calendar.YEAR], calendar[Calendar.MONTH],
        calendar[Calendar.DAY_OF_MONTH])
        .show()
    } else {
      val calendar = Calendar.getInstance()
      DatePickerDialog(this, this, calendar[Calendar.YEAR], calendar[Calendar.MONTH],
        calendar[Calendar.DAY_OF_MONTH])
        .show()
    }
  }

  private fun toPickTime(v: TextView) {
    lastPick = v
    val old = v.text
    if (!old.isBlank()) {
      val siz = old.split(":")
      // Expects "HH:mm", so "14:30" opens the 24-hour picker at 14 and 30.
      TimePickerDialog(this, this, siz[0].toInt(), siz[1].toInt(), true).show()
    } else {
      TimePickerDialog(this, this, 0, 0, true).show()
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    if (resultCode == Activity.RESULT_OK) {
      // Only a successful pick started by addPic appends an image. Its pic stays null until an
      // upload fills it.
      if (requestCode == REQUEST_PICK_IMAGE) {
        val imageUri = ImageApi.getPickImageResultUri(data)
        if (imageUri != null) {
          picAdapter.append(Img(null, imageUri))
        }
      }
    }
    super.onActivityResult(requestCode, resultCode, data)
  }

  private fun addPic() {
    val chooserIntent = ImageApi.getPickImageChooserIntent(this, null, "选择照片")
    startActivityForResult(chooserIntent, REQUEST_PICK_IMAGE)
  }

  /**
   * Reused across saves: each doSave overwrites time, tags, task, result and memo, and toSave sets
   * pics.
   */
  var vo = Field()
  private fun doSave() {
    val task = this.task
    if (task == null) {
      Api.alert(this, "无法获取任务信息")
      return
    }

    val format = SimpleDateFormat("yyyy-MM-dd HH:mm")
    val dt: Date
    try {
      // The date and time texts are joined, reparsed and given ":00", so a time of "08:05" is sent
      // as "08:05:00".
      dt = format.parse("${tvDate2.text} ${tvTime2.text}")!!
      vo.time = "${format.format(dt)}:00"
    } catch (ex: Exception) {
      tvTime2.error = "请选择有效的巡检时间"
    }

    vo.tags = tagAdapter.checkdValues
    if ((vo.tags!!.isEmpty())) {
      Api.alert(this, "您至少选择一个巡视结论")
      return
    }
    vo.task = task.id

    vo.result = etResult.text.toString()
    vo.memo = etMemo.text.toString()





    Api.showLoading(this, "数据上传中，请耐心等待")


    // pics is read later by the timer ticks and by toSave.
    pics = picAdapter.items
    if (pics == null || pics!!.isEmpty()) {
      toSave()
    } else {
      for (item in pics!!) {
        // Only items with a bitmap and no server name are sent. An item with neither never gets a
        // pic, so the poll waits on it until the limit.
        if (item.pic == null && item.bitmap != null) {
          uploadFile(item)
        }
      }
      // The counter starts at 1. The first tick sees 1, and the 31st tick, about 30 seconds after
      // scheduling, sees 31 > 30 and stops without saving.
      uploadPic = 1
      // A cancelled Timer cannot schedule again, so the old one is cancelled and a new one is
      // created before each run.
      mTimer.cancel()
      mTimer = Timer()
      mTimer.schedule(mTimerTask, 0, 1000)
    }

  }

  /**
   * Shrinks the bitmap with ImageApi.compress(…, 800, 640), encodes it as JPEG at quality 100 and
   * then Base64, and posts it as {"value": …}. Any exception while encoding leaves content null
   * and returns with no request, so img.pic stays null.
   */
  private fun uploadFile(img: Img) {
    var content: String? = null
    var stream: ByteArrayOutputStream? = null
    try {
      stream = ByteArrayOutputStream()
      val scale = ImageApi.compress(img.bitmap!!, 800, 640)
      scale.compress(Bitmap.CompressFormat.JPEG, 100, stream)
      val data = stream!!.toByteArray()

      content = Base64.encodeToString(data, Base64.DEFAULT)


    } catch (ignore: Exception) {

    } finally {
      try {
        stream?.close()
      } catch (e: IOException) {
        e.printStackTrace()
      }
    }
    if (content == null) {
      return
    }

    val json = JSONObject()
    json.put("value", content)


    Root.http(GsonPost("/jpgUpload", StringResult::class.java, json,
        Response.Listener {
          // A non-negative code with data carries the server's image name. It goes into img.pic,
          // which the timer waits for, and the bitmap is cached under that name.
          if (it.code >= 0 && it.data != null) {
            img.pic = it.data
            Api.cacheImage(img.bitmap!!, img.pic!!, Bitmap.CompressFormat.JPEG)
          } else {
            // img.pic stays null here, so the timer keeps waiting and finally stops without
            // saving.
            Toast.makeText(this, it.msg ?: "上传失败", Toast.LENGTH_LONG).show()
          }
        }, Response.ErrorListener {
      Toast.makeText(this, "上传失败", Toast.LENGTH_LONG).show()
    }))
  }

  companion object {
    const val REQUEST_PICK_IMAGE = 100
  }


  var pics : ArrayList<Img>? = null

  var uploadPic = 0
  var mTimer = Timer()
  // Checks every second whether all pictures have been uploaded, then saves; gives up after about 30 ticks
  val mTimerTask get() = object : TimerTask() {

    override fun run() {
      if (uploadPic++ > 30) {
        mTimer.cancel()
        runOnUiThread { Api.hideLoading() }
        return
      }
      // Any item still lacking pic ends this tick, and the check repeats a second later.
      for (data in pics!!) {
        if (data.pic == null) {
          return
        }
      }
      mTimer.cancel()
      // Here toSave runs on the Timer's thread, while the path with no photos calls it on the UI
      // thread.
      toSave()
    }
  }

  /**
   * Posts vo. vo.pics is rebuilt from the non-empty pic names, so images without one are left out,
   * and it keeps its previous value when pics is null.
   */
  fun toSave () {
    if (pics != null) {
      val pics = ArrayList<String>()
      for (img in this.pics!!) {
        val pic = img.pic
        if (pic != null && pic.isNotEmpty()) {
          pics.add(pic)

        }
      }
      vo.pics = pics
    }




    Root.http(PojoPost("/fm/field/save", StringResult::class.java, vo,
      Response.Listener {
        Api.hideLoading()
        // A negative code keeps the screen open for another try. Success returns RESULT_OK to the
        // caller and closes the screen.
        if (it.code < 0) {
          Toast.makeText(this, it.msg ?: "保存失败", Toast.LENGTH_LONG).show()
        } else {
          this.setResult(Activity.RESULT_OK)
          this.finish()
        }
      }, Response.ErrorListener {
      Toast.makeText(this, "保存失败", Toast.LENGTH_LONG).show()
      Api.hideLoading()
    }))


  }


}
