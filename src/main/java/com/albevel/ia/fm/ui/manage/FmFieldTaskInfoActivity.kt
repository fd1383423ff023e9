/*
 * Shows the details of one field task. onCreate binds the text views and, if an "id" extra is
 * present, loadData posts a request for that task. The success callback then fills the views from
 * the returned FieldTask. The back icon finishes the screen.
 */
package com.albevel.ia.fm.ui.manage

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.albevel.ia.R
import com.albevel.ia.app.Api
import com.albevel.ia.app.Root
import com.albevel.ia.fm.ui.manage.vo.FieldTask
import com.albevel.ia.http.GsonPost

class FmFieldTaskInfoActivity() : AppCompatActivity(), View.OnClickListener {

    private lateinit var tvDate1: TextView
    private lateinit var tvLand: TextView
    private lateinit var tvCrop: TextView
    private lateinit var tvUser: TextView
    private lateinit var tvMemo: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fm_field_task_info)
        // Without an "id" extra no request is made, so the views keep their layout text.
        val id = intent.getStringExtra("id")
        findViewById<View>(R.id.iv_back).setOnClickListener(this)
        // The views must be bound before loadData runs, because the response callback writes to
        // them.
        tvDate1 = findViewById(R.id.tv_date1)
        tvLand = findViewById(R.id.tv_land)
        tvCrop = findViewById(R.id.tv_crop)
        tvUser = findViewById(R.id.tv_user)
        tvMemo = findViewById(R.id.tv_memo)
        if (id != null) {
            loadData(id)
        }
    }

    private fun loadData(id: String) {
        // For example, an id of "42" requests "/fm/field/task/get/42".
        val request = GsonPost(
            "/fm/field/task/get/$id",
            FieldTask::class.java,
            { o ->
                if (o == null) {
                    Api.alert(this, "无获取任务信息")
                    return@GsonPost
                }
                tvDate1.text = o.ptime
                tvLand.text = o.landName
                tvCrop.text = o.cropName
                tvUser.text = o.euserName
                tvMemo.text = o.memo
            }) { }
        Root.http(request)
    }

    override fun onClick(v: View?) {
        // Only iv_back has this activity set as its click listener, so any other id does nothing.
        when(v?.id) {
            R.id.iv_back -> finish()

        }
    }
}
