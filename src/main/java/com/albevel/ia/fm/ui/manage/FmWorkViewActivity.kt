/*
 * Shows one work record read-only. It takes an "id" extra, requests "/fm/work/get/<id>" through
 * Root.http, and fills the screen's text views from the returned Work once the response arrives.
 * Both lists get their layout managers up front. Their adapters, and the visibility of their
 * sections, are set only inside the response callback, and only when the record has non-empty
 * pictures or resources. A missing id, a negative result code or a network error shows an
 * Api.alert message instead of data.
 */
package com.albevel.ia.fm.ui.manage

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.android.volley.Response
import com.albevel.ia.R
import com.albevel.ia.app.Api
import com.albevel.ia.app.Root
import com.albevel.ia.comp.adapter.ImgAdapter
import com.albevel.ia.comp.adapter.RecyclerLinearLayoutManager
import com.albevel.ia.comp.image.ImagePreviewActivity
import com.albevel.ia.fm.ui.manage.adapter.WorkResourceViewAdapter
import com.albevel.ia.fm.ui.manage.vo.Work
import com.albevel.ia.http.GsonResultPost

class FmWorkViewActivity : AppCompatActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fm_work_view)
        findViewById<View>(R.id.iv_back).setOnClickListener(this)

        // The layout manager is attached now so the callback only has to set an adapter when
        // resources exist.
        val rvResource = findViewById<RecyclerView>(R.id.rv_resource)
        rvResource.layoutManager = RecyclerLinearLayoutManager(this)

        val rvPic = findViewById<RecyclerView>(R.id.rv_pic)
        rvPic.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)

        val id = intent.getStringExtra("id")

        // A null or empty id never sends a request; the user only sees the invalid-parameter
        // alert.
        if (id != null && id.isNotEmpty()) {

            val post = GsonResultPost("/fm/work/get/$id", Work::class.java, Response.Listener { res ->

                if (res.code >= 0 && res.data != null) {
                    // A result counts as success for any code of zero or more with non-null data,
                    // which makes this assertion hold.
                    val work = res.data!!

                    val tvDate1 = findViewById<TextView>(R.id.tv_date1)
                    tvDate1.text = work.stime

                    val tvDate2 = findViewById<TextView>(R.id.tv_date2)
                    tvDate2.text = work.etime

                    val tvLand = findViewById<TextView>(R.id.tv_land)
                    tvLand.text = work.landName

                    val tvCrop = findViewById<TextView>(R.id.tv_crop)
                    tvCrop.text = work.cropName

                    val tvWorkItem = findViewById<TextView>(R.id.tv_work_item)
                    tvWorkItem.text = work.itemName

                    val tvWn = findViewById<TextView>(R.id.tv_wn)
                    tvWn.text = "${work.wn} ${work.wu}"

                    val tvEu = findViewById<TextView>(R.id.tv_eu)
                    tvEu.text = work.euName

                    val tvStatus = findViewById<TextView>(R.id.tv_status)
                    // Only status "1" shows 进行中 (in progress); any other value, null included,
                    // shows 已完成 (completed).
                    tvStatus.text = if (work.status == "1") {
                        "进行中"
                    } else {
                        "已完成"
                    }

                    val tvMemo = findViewById<TextView>(R.id.tv_memo)
                    tvMemo.text = work.memo

                    work.pics?.let { pics ->
                        if (pics.isNotEmpty()){
                            val options = ImgAdapter.Options()
                            options.hideTitle = true
                            // Tapping a picture opens the preview only when that image has a uri;
                            // otherwise the tap does nothing.
                            val adapter = ImgAdapter(this, options, pics) { img ->
                                img.uri?.let { startActivity(ImagePreviewActivity.createIntent(this, it)) }
                            }
                            rvPic.adapter = adapter

                            // The picture section is made visible only after its adapter is
                            // attached, so an empty list leaves it as the layout set it.
                            val llPic = findViewById<LinearLayout>(R.id.ll_pic)
                            llPic.visibility = View.VISIBLE
                        }
                    }

                    work.resources?.let { resources ->
                        if (resources.isNotEmpty()) {

                            val resourceAdapter = WorkResourceViewAdapter(this, resources)
                            rvResource.adapter = resourceAdapter

                            val llResource = findViewById<LinearLayout>(R.id.ll_resource)
                            llResource.visibility = View.VISIBLE
                        }
                    }
                } else {
                    // When the server gives no message, a default "cannot fetch data" text is
                    // shown instead.
                    Api.alert(this, res.msg ?: "无法获取数据")
                }

            }, Response.ErrorListener { e ->
                Api.alert(this, "加载数据出错，请检查网络")
            })

            // The request is only dispatched here, so every view lookup and update above happens
            // later, inside the listeners.
            Root.http(post)
        } else {
            Api.alert(this, "无效参数")
        }
    }


    /**
     * Only the back button registers this listener, so any other id falls through the when and
     * does nothing.
     */
    override fun onClick(v: View?) {
        if (v != null) {
            when (v.id) {
                R.id.iv_back -> this.finish()
            }
        }
    }
}
