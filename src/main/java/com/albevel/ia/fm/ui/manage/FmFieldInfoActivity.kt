/*
 * Fetches one field record by id from the server, shows it, and lets the user open the task linked
 * to it. onCreate wires the back and task buttons and sets the grid layouts for tags and pictures.
 * It then reads the "id" extra and, if one is present, calls loadData, which sends a GsonPost
 * request through Root.http. The success listener stores the parsed Field in vo and fills the text
 * views. It attaches the tag and picture adapters only when that data exists, and shows the task
 * button only when the record has a task. toTask reads vo, so it depends on a load response having
 * already arrived.
 */
package com.albevel.ia.fm.ui.manage

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.android.volley.Response
import com.albevel.ia.R
import com.albevel.ia.app.Api
import com.albevel.ia.comp.image.ImagePreviewActivity
import com.albevel.ia.app.Root
import com.albevel.ia.comp.adapter.CodeCheckAdapter
import com.albevel.ia.comp.adapter.ImgAdapter
import com.albevel.ia.fm.ui.manage.vo.Field
import com.albevel.ia.http.GsonPost

class FmFieldInfoActivity : AppCompatActivity(), View.OnClickListener {
    private var tagAdapter: CodeCheckAdapter? = null

    /**
     * Holds the last record that loaded successfully; toTask reads the task id from here.
     */
    internal var vo: Field? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fm_field_info)
        findViewById<View>(R.id.iv_back).setOnClickListener(this)

        val rvTag = findViewById<RecyclerView>(R.id.rv_tag)
        // Tags are laid out four columns wide; the adapter is attached later, once the response
        // arrives.
        rvTag.layoutManager = StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL)

        findViewById<RecyclerView>(R.id.rv_pic).layoutManager =
            StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)

        findViewById<Button>(R.id.btn_task).setOnClickListener(this)

        // Without an id extra no request is sent and the views keep their layout defaults.
        val id = intent.getStringExtra("id")
        if (id != null) {
            loadData(id)
        }

    }

    private fun loadData(id: String) {
        Root.http(
            GsonPost("/fm/field/get/${id}", Field::class.java,
                Response.Listener { field ->
                    if (field == null) {
                        Api.alert(this, "无获取巡检信息")
                        return@Listener
                    }

                    vo = field
                    findViewById<TextView>(R.id.tv_date1).text = field.time
                    findViewById<TextView>(R.id.tv_land).text = field.landName
                    findViewById<TextView>(R.id.tv_crop).text = field.cropName
                    findViewById<TextView>(R.id.tv_result).text = field.result
                    findViewById<TextView>(R.id.tv_memo).text = field.memo

                    if (field.tags != null) {
                        val rvTag = findViewById<RecyclerView>(R.id.rv_tag)
                        // The tag list is spread as varargs and shown read-only, so this screen
                        // only displays the tags.
                        rvTag.adapter = CodeCheckAdapter(
                            this, "1007",
                            *field.tags!!.toTypedArray(),
                            readOnly = true
                        )
                    }

                    // An empty list is handled like null: the whole picture section is hidden
                    // rather than showing an empty grid.
                    if(field.pics != null && field.pics!!.isNotEmpty()) {
                        val recyclerView = findViewById<RecyclerView>(R.id.rv_pic)
                        recyclerView.adapter = ImgAdapter(
                            this, ImgAdapter.Options().apply {
                                hideTitle = true
                            }, field.pics!!, listener = { img ->
                                run {
                                    // Tapping an image with no uri does nothing; any other image
                                    // opens in the full-screen preview.
                                    img.uri?.let { uri ->
                                        startActivity(ImagePreviewActivity.createIntent(this, uri))
                                    }
                                }
                            })
                    } else {
                        val llPic = findViewById<LinearLayout>(R.id.ll_pic)
                        llPic.visibility = View.GONE
                    }

                    // Only a record with a task makes the button visible, and the button leads to
                    // toTask.
                    if(field.task != null) {
                        val btnTask = findViewById<Button>(R.id.btn_task)
                        btnTask.visibility = View.VISIBLE
                    }

                },
                Response.ErrorListener { Api.error(this) }
            )
        )
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_back -> finish()
            R.id.btn_task -> toTask()
        }
    }

    private fun toTask() {
        val intent = Intent(this, FmFieldTaskInfoActivity::class.java)
        // The task value is passed under the same "id" key that the task screen is opened with,
        // mirroring how this activity reads its own id.
        intent.putExtra("id", vo!!.task)
        startActivity(intent)
    }
}
