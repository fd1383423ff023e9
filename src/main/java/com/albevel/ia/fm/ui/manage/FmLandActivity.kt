/*
 * Shows the current user's organization's land plots in a two-column vertical staggered grid and
 * opens a detail screen to add or edit one. onCreate wires the back and add buttons and adapter
 * item taps into toDetail, then calls loadData to fetch the list. When the detail screen returns
 * RESULT_OK for REQUEST_DETAIL, onActivityResult calls loadData again to refresh the grid.
 */
package com.albevel.ia.fm.ui.manage

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.android.volley.Response
import com.albevel.ia.R
import com.albevel.ia.app.Api
import com.albevel.ia.app.Root
import com.albevel.ia.data.model.Land
import com.albevel.ia.fm.ui.manage.adapter.LandRecyclerViewAdapter
import com.albevel.ia.http.GsonListPost

/**
 * 地块列表：新增、编辑地块
 */
class FmLandActivity : AppCompatActivity(), View.OnClickListener {
    private lateinit var adapter: LandRecyclerViewAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fm_land)
        findViewById<View>(R.id.iv_back).setOnClickListener(this)
        findViewById<View>(R.id.btn_add).setOnClickListener(this)

        val rvData = findViewById<RecyclerView>(R.id.rv_data)
        rvData.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        adapter = LandRecyclerViewAdapter(this)
        adapter.listener = { toDetail(it) }
        rvData.adapter = adapter

        loadData()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_back -> finish()
            // A new plot starts with its farm set to the user's organization.
            R.id.btn_add -> toDetail(Land().apply { farm = Root.user.org })
        }
    }

    private fun toDetail(land: Land) {
        val it = Intent(this, FmLandDetailGgActivity::class.java)
        it.putExtra("land", land)
        // Started for a result so that onActivityResult can reload the list when this screen
        // returns.
        startActivityForResult(it, REQUEST_DETAIL)
    }

    /**
     * A result code above zero counts as success: the loading indicator is hidden and the
     * adapter's items are replaced with result.data, which must not be null. A lower code or a
     * network error goes to Api.error instead.
     */
    private fun loadData() {
        Api.showLoading(this)
        Root.http(GsonListPost("/fm/land/list/${Root.user.org}", Land::class.java,
            Response.Listener { result ->
                if (result.code > 0) {
                    Api.hideLoading()
                    adapter.resetItems(result.data!!)
                } else {
                    Api.error(this, result.msg ?: "查询出错")
                }
            },
            Response.ErrorListener { Api.error(this) }
        ))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled result or any other request code leaves the list unchanged.
        if (requestCode == REQUEST_DETAIL && resultCode == Activity.RESULT_OK) {
            loadData()
        }
    }

    companion object {
        private const val REQUEST_DETAIL = 100
    }
}
