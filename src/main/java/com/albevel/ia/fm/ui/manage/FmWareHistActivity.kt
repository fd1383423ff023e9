/*
 * Shows a warehouse's material operation history in three tabs: inbound, outbound and stock check.
 * Each tab has its own query object, RecyclerView and adapter. onCreate copies the farm and ware
 * extras into all three queries and ends with switchTab(0). The search field and the two date
 * labels are shared by all tabs and are refilled from the active tab's query on each switch. Date
 * picks and search keys write into the query chosen by tabIndex. Only a search or a tab switch
 * sends a request; picking a date does not.
 */
package com.albevel.ia.fm.ui.manage

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Response
import com.albevel.ia.R
import com.albevel.ia.app.Api
import com.albevel.ia.app.Root
import com.albevel.ia.comp.adapter.RecyclerLinearLayoutManager
import com.albevel.ia.fm.ui.manage.adapter.WareInRecyclerViewAdapter
import com.albevel.ia.fm.ui.manage.adapter.WareOptRecyclerViewAdapter
import com.albevel.ia.fm.ui.manage.qo.QWareOpt
import com.albevel.ia.fm.ui.manage.vo.WareOpt
import com.albevel.ia.http.GsonPagePost
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * 物料出入库历史
 */
class FmWareHistActivity : AppCompatActivity(), View.OnClickListener, DatePickerDialog.OnDateSetListener {
    private lateinit var rootView:View

    /**
     * Both colors stay 0 until onCreate resolves them from resources.
     */
    private var actColor = 0
    private var unActColor = 0

    private lateinit var tvDate1:TextView
    private lateinit var tvDate2:TextView
    private lateinit var ivSearch:ImageView
    private lateinit var etSearch:EditText
    private lateinit var rv1:RecyclerView  // 入库
    private lateinit var rv2:RecyclerView  // 出库
    private lateinit var rv3:RecyclerView  // 盘库
    private lateinit var adapter1: WareInRecyclerViewAdapter
    private lateinit var adapter2: WareOptRecyclerViewAdapter
    private lateinit var adapter3: WareOptRecyclerViewAdapter
    /**
     * The list order must match tab indices 0..2, which also index q1..q3 and rv1..rv3. onCreate
     * adds ll_in, ll_out and ll_check in that order.
     */
    private val tabs = ArrayList<LinearLayout>()
    /**
     * -1 means no tab has been shown yet. switchTab checks for it so the first call skips
     * resetting an old tab.
     */
    private var tabIndex = -1
    /**
     * Each constructor argument equals the index of the tab the query serves. Because every tab
     * keeps its own q, begin and end, its filters survive tab switches.
     */
    private val q1 = QWareOpt(0)
    private val q2 = QWareOpt(1)
    private val q3 = QWareOpt(2)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fm_ware_hist)
        // Either extra may be null, and it is stored unchanged into all three queries.
        val farmCode: String? = intent.getStringExtra("farm")
        val wareId:String? = intent.getStringExtra("ware")
        q1.farm = farmCode
        q2.farm = farmCode
        q3.farm = farmCode
        q1.ware = wareId
        q2.ware = wareId
        q3.ware = wareId

        findViewById<View>(R.id.iv_back).setOnClickListener(this)
        rootView = window.decorView.findViewById(android.R.id.content)
        unActColor = resources.getColor(R.color.colorUnAct, null)
        actColor = resources.getColor(R.color.colorAct, null)
        tvDate1 = findViewById(R.id.tv_date1)
        tvDate2 = findViewById(R.id.tv_date2)
        ivSearch = findViewById(R.id.iv_search)
        etSearch = findViewById(R.id.et_search)
        tabs.add(findViewById(R.id.ll_in))
        tabs.add(findViewById(R.id.ll_out))
        tabs.add(findViewById(R.id.ll_check))
        rv1 = findViewById(R.id.rv_in)
        rv2 = findViewById(R.id.rv_out)
        rv3 = findViewById(R.id.rv_check)

        tvDate1.setOnClickListener(this)
        tvDate2.setOnClickListener(this)
        ivSearch.setOnClickListener(this)
        for (v in tabs) {
            v.setOnClickListener(this)
        }
        adapter1 = WareInRecyclerViewAdapter(this)
        adapter2 = WareOptRecyclerViewAdapter(this)
        adapter3 = WareOptRecyclerViewAdapter(this)

        rv1.layoutManager = RecyclerLinearLayoutManager(this)
        rv1.adapter = adapter1
        rv2.layoutManager = RecyclerLinearLayoutManager(this)
        rv2.adapter = adapter2
        rv3.layoutManager = RecyclerLinearLayoutManager(this)
        rv3.adapter = adapter3

        // tabIndex goes from -1 to 0 here, so no old tab is restored and the inbound list loads
        // first.
        switchTab(0)
    }

    /** 切换tab */
    private fun switchTab(tabIndex:Int) {
        // Tapping the tab that is already active does nothing and does not reload.
        if (this.tabIndex == tabIndex) return
        if (this.tabIndex != -1) {  // 更改以前的tab色
            val old = tabs[this.tabIndex]
            // Only direct TextView children, and ImageViews one level inside a RelativeLayout
            // child, are recolored; other nesting keeps its colors.
            for (v in old.children) {
                if (v is TextView)
                    v.setTextColor(unActColor)
                else if (v is RelativeLayout) {
                    for (v2 in v.children) {
                        if (v2 is ImageView)
                            v2.drawable.setTint(unActColor)
                    }
                }
            }
            when(this.tabIndex) {
                0 -> { rv1.visibility = View.GONE }
                1 -> { rv2.visibility = View.GONE }
                2 -> { rv3.visibility = View.GONE }
            }
        }
        // This must be set before the when block and loadData, because both dispatch on the field.
        this.tabIndex = tabIndex
        // 更改当前的tab色
        val _new = tabs[this.tabIndex]
        for (v in _new.children) {
            if (v is TextView)
                v.setTextColor(actColor)
            else if (v is RelativeLayout) {
                for (v2 in v.children) {
                    if (v2 is ImageView)
                        v2.drawable.setTint(actColor)
                }
            }
        }
        when(this.tabIndex) {
            0 -> {
                rv1.visibility = View.VISIBLE
                // The shared search box and date labels are refilled from the newly active query
                // so they show that tab's own filters.
                etSearch.setText(q1.q)
                tvDate1.text = q1.begin
                tvDate2.text = q1.end
            }
            1 -> {
                rv2.visibility = View.VISIBLE
                etSearch.setText(q2.q)
                tvDate1.text = q2.begin
                tvDate2.text = q2.end
            }
            2 -> {
                rv3.visibility = View.VISIBLE
                etSearch.setText(q3.q)
                tvDate1.text = q3.begin
                tvDate2.text = q3.end
            }
        }
        // Every real switch reloads the new tab from the server, even if it was loaded before.
        loadData()
    }

    override fun onClick(v: View?) {
        // Every view registered with this listener has one of these ids.
        when(v!!.id) {
            R.id.iv_back -> { finish() }
            R.id.ll_in -> { switchTab(0) }
            R.id.ll_out -> { switchTab(1) }
            R.id.ll_check -> { switchTab(2) }
            R.id.tv_date1 -> { toPickDate(tvDate1) }
            R.id.tv_date2 -> { toPickDate(tvDate2) }
            R.id.iv_search -> { toSearch() }
        }
    }

    /**
     * Records which date label opened the dialog; onDateSet reads it and relies on toPickDate
     * having set it first.
     */
    var lastPick:TextView? = null
    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        // DatePicker months are zero-based, so 1 is added; month 0, day 5 gives a text ending in
        // "-01-05".
        lastPick!!.text = "%04d-%02d-%02d".format(year, month+1, dayOfMonth)
        // Picks the active tab's query; tabIndex is already 0..2 because onCreate calls switchTab
        // before any dialog can open.
        val q = arrayOf(q1, q2, q3)[tabIndex]
        // The date is stored without reloading; it takes effect at the next search or tab switch.
        if (lastPick == tvDate1) q.begin = lastPick!!.text.toString() else q.end = lastPick!!.text.toString()
    }
    /** 前往选取日期 */
    private fun toPickDate(v:TextView) {
        lastPick = v
        var date:Date? = null
        // A blank label opens the dialog at today. Otherwise the label is parsed as yyyy-MM-dd,
        // which is the format onDateSet writes.
        val dateS = v.text
        if (!dateS.isBlank()) {
            date = SimpleDateFormat("yyyy-MM-dd").parse(dateS.toString())
        }
        if (date != null) {
            val c = Calendar.getInstance()
            c.time = date
            val dialog = DatePickerDialog(this, this,
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH))
            dialog.show()
        } else {
            val c = Calendar.getInstance()
            val dialog = DatePickerDialog(this, this,
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH))
            dialog.show()
        }
    }

    /** 前往搜索 */
    private fun toSearch() {
        // The key is stored even when empty, replacing the active query's previous key before the
        // reload.
        val key = etSearch.text.toString()
        when(tabIndex) {
            0 -> { q1.q = key }
            1 -> { q2.q = key }
            2 -> { q3.q = key }
        }
        loadData()
    }

    /** 调用数据 */
    private fun loadData() {
        when(tabIndex) {
            0 -> { loadData1() }
            1 -> { loadData2() }
            2 -> { loadData3() }
        }
    }

    /**
     * Shows the loading indicator, then posts q1 to /fm/ware/pageOpt and expects a page of WareOpt
     * rows. Only a code of at least 0 with non-null rows counts as success: loading is hidden and
     * the adapter's items are replaced. Anything else goes to Api.error with the server message or
     * a fallback text.
     */
    private fun loadData1() {
        Api.showLoading(this)
        Root.http(GsonPagePost(
            "/fm/ware/pageOpt",
            WareOpt::class.java,
            q1,
            Response.Listener { r ->
                if (r.code>=0 && r.rows != null) {
                    Api.hideLoading()
                    adapter1.resetItems(r.rows!!)
                } else {
                    Api.error(this, r.msg ?: "查询出错")
                }
            },
            Response.ErrorListener { Api.error(this) }
        ))
    }

    /**
     * Same flow as loadData1, but sends q2 and fills adapter2; only the query object tells the
     * requests apart.
     */
    private fun loadData2() {
        Api.showLoading(this)
        Root.http(GsonPagePost(
            "/fm/ware/pageOpt",
            WareOpt::class.java,
            q2,
            Response.Listener { r ->
                if (r.code>=0 && r.rows != null) {
                    Api.hideLoading()
                    adapter2.resetItems(r.rows!!)
                } else {
                    Api.error(this, r.msg ?: "查询出错")
                }
            },
            Response.ErrorListener { Api.error(this) }
        ))
    }

    /**
     * Same flow again for the stock check tab, sending q3 and filling adapter3.
     */
    private fun loadData3() {
        Api.showLoading(this)
        Root.http(GsonPagePost(
            "/fm/ware/pageOpt",
            WareOpt::class.java,
            q3,
            Response.Listener { r ->
                if (r.code>=0 && r.rows != null) {
                    Api.hideLoading()
                    adapter3.resetItems(r.rows!!)
                } else {
                    Api.error(this, r.msg ?: "查询出错")
                }
            },
            Response.ErrorListener { Api.error(this) }
        ))
    }
}
