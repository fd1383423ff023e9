/*
 * Shows the farm's wares for one category at a time and lets the user add, delete, stock in, stock
 * out or count them. Every list load posts the shared QWare q. Its farm is set from the logged-in
 * user in onCreate, and the tab and search handlers change its type and search text before calling
 * loadData again. Row options arrive through optClick. Stock in, stock out and count open a
 * full-screen popup whose Save builds a JSON body for saveOpt, which on success dismisses the
 * popup and reloads the list. A successful add screen triggers a reload through onActivityResult.
 */
package com.albevel.ia.fm.ui.manage

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Response
import com.albevel.ia.R
import com.albevel.ia.app.Api
import com.albevel.ia.app.Root
import com.albevel.ia.comp.adapter.RecyclerLinearLayoutManager
import com.albevel.ia.data.api.StringResult
import com.albevel.ia.fm.ui.manage.adapter.WareRecyclerViewAdapter
import com.albevel.ia.fm.ui.manage.qo.QWare
import com.albevel.ia.fm.ui.manage.vo.Ware
import com.albevel.ia.http.GsonPagePost
import com.albevel.ia.http.GsonPost
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.concurrent.atomic.AtomicReference

/**
 * 仓库：按品类列出农资物品，新增、删除、入库、出库、盘库
 */
class FmStoreActivity : AppCompatActivity(), View.OnClickListener, WareRecyclerViewAdapter.OnOptClickListener {
    /**
     * The content view that every popup is anchored to.
     */
    private lateinit var rootView: View

    /**
     * Tab text colours, read from resources in onCreate before switchType first uses them.
     */
    private var actColor = 0
    private var unActColor = 0

    private lateinit var etSearch: EditText
    private lateinit var rvData: RecyclerView
    private lateinit var adapter: WareRecyclerViewAdapter
    private val tabs = ArrayList<TextView>()
    /**
     * Category codes matched by index to the tab views in ll_type, so there must be at least as
     * many codes as tabs.
     */
    private val types = arrayOf("01", "02", "03", "04", "99")
    /**
     * The query reused for every load; it starts on the first category.
     */
    private val q = QWare(types[0])

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fm_store)
        // Must be set before switchType(0) triggers the first load.
        q.farm = Root.user.org

        rootView = window.decorView.findViewById(android.R.id.content)
        unActColor = resources.getColor(R.color.colorUnAct, null)
        actColor = resources.getColor(R.color.colorAct, null)
        findViewById<View>(R.id.iv_back).setOnClickListener(this)
        findViewById<View>(R.id.iv_hist).setOnClickListener(this)
        findViewById<View>(R.id.iv_search).setOnClickListener(this)
        findViewById<View>(R.id.btn_add).setOnClickListener(this)
        etSearch = findViewById(R.id.et_search)
        // Every child of ll_type is cast to TextView and becomes a tab in child order, so tab i
        // selects types[i].
        for (v in findViewById<LinearLayout>(R.id.ll_type).children) {
            tabs.add(v as TextView)
            v.setOnClickListener(this)
        }

        rvData = findViewById(R.id.rv_data)
        rvData.layoutManager = RecyclerLinearLayoutManager(this)
        adapter = WareRecyclerViewAdapter(this, this)
        rvData.adapter = adapter

        // Highlights the first tab and runs the initial query.
        switchType(0)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.iv_back -> finish()
            R.id.iv_hist -> {
                val it = Intent(this, FmWareHistActivity::class.java)
                it.putExtra("farm", Root.user.org)
                startActivity(it)
            }
            R.id.iv_search -> {
                // The search text stays in q, so later tab switches keep filtering by it until
                // another search replaces it.
                q.q = etSearch.text.toString()
                loadData()
            }
            R.id.btn_add -> {
                // The add screen receives the farm and the current category, and its result is
                // handled in onActivityResult.
                val it = Intent(this, FmWareActivity::class.java)
                it.putExtra("farm", Root.user.org)
                it.putExtra("type", q.type)
                startActivityForResult(it, REQUEST_ADD)
            }
            else -> if (v in tabs) switchType(tabs.indexOf(v))
        }
    }

    /** 切换品类 */
    private fun switchType(index: Int) {
        // Recolours every tab so that only the one at index uses the active colour.
        tabs.forEachIndexed { i, v -> v.setTextColor(if (i == index) actColor else unActColor) }
        q.type = types[index]
        loadData()
    }

    /**
     * Posts q to the paging endpoint. A non-negative code with rows replaces the adapter's items.
     * A negative code or null rows shows the server message or a default text, and a network
     * failure shows the generic error.
     */
    fun loadData() {
        Api.showLoading(this)
        Root.http(GsonPagePost(
            "/fm/ware/page",
            Ware::class.java,
            q,
            Response.Listener { r ->
                if (r.code >= 0 && r.rows != null) {
                    // The loading indicator is hidden here only on success; the other paths call
                    // Api.error instead.
                    Api.hideLoading()
                    adapter.resetItems(r.rows!!)
                } else {
                    Api.error(this, r.msg ?: "查询出错")
                }
            },
            Response.ErrorListener { Api.error(this) }
        ))
    }

    // 0 详情，1 入库，2 出库，3 盘库，4 删除
    override fun optClick(opt: Int, item: Ware) {
        // Options 2 and 3 are shifted down by one, so toOpt receives 1 for stock out and 2 for
        // count.
        when (opt) {
            0 -> {
                val it = Intent(this, FmWareDetailActivity::class.java)
                it.putExtra("id", item.id)
                startActivity(it)
            }
            1 -> toIn(item)
            2, 3 -> toOpt(opt - 1, item)
            4 -> toDel(item)
        }
    }

    private fun toDel(ware: Ware) {
        // The deletion runs only from the positive button's listener.
        AlertDialog.Builder(this)
            .setMessage("您确定要删除这个物品吗？")
            .setPositiveButton("确定", StoreDeleteClickListener(this, ware))
            .setNegativeButton("取消", DialogDismissClickListener)
            .show()
    }

    /** 入库 */
    private fun toIn(ware: Ware) {
        // Holds the popup so that the save and close listeners, which are built before the popup
        // exists, can reach it later.
        val popupWindow = AtomicReference<PopupWindow?>()
        val view = layoutInflater.inflate(R.layout.popup_ware_in, null)
        view.findViewById<TextView>(R.id.tv_name).text = "${ware.name} (${ware.mu})"
        val etNum = view.findViewById<EditText>(R.id.et_num)
        val etPrice = view.findViewById<EditText>(R.id.et_price)
        val tvTime = view.findViewById<TextView>(R.id.tv_time)
        // Starts at today's date in yyyy-MM-dd, the same form the picker below writes.
        tvTime.text = SimpleDateFormat("yyyy-MM-dd").format(Date())
        tvTime.setOnClickListener {
            // The picker always opens on today, not on the date already shown.
            val c = Calendar.getInstance()
            DatePickerDialog(this, { _, year, month, dayOfMonth ->
                tvTime.text = "%04d-%02d-%02d".format(year, month + 1, dayOfMonth)
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
        }
        view.findViewById<View>(R.id.btn_save).setOnClickListener {
            // The quantity is required and must parse as a number. The price may be left blank,
            // but if it is given it must parse too.
            if (etNum.text.toString().toDoubleOrNull() == null) {
                etNum.error = "请输入数量"
            } else if (etPrice.text.isNotBlank() && etPrice.text.toString().toDoubleOrNull() == null) {
                etPrice.error = "请输入单价"
            } else {
                val body = JSONObject()
                body.put("ware", ware.id)
                // opt 0 marks stock in; toOpt sends 1 or 2 for the other operations.
                body.put("opt", 0)
                val num = etNum.text.toString().toDouble()
                body.put("num", num)
                if (etPrice.text.isNotBlank()) {
                    val price = etPrice.text.toString().toDouble()
                    body.put("price", price)
                    // The amount is sent only together with a price. For example, price 2.5 and
                    // num 4 give amount 10.0.
                    body.put("amount", price * num)
                }
                // Only a date is sent here, while toOpt sends a full timestamp.
                body.put("time", tvTime.text)
                saveOpt(body, popupWindow)
            }
        }
        view.findViewById<View>(R.id.iv_close).setOnClickListener(PopupCloseClickListener(popupWindow))
        // A focusable full-screen popup, stored before it is shown so the listeners can dismiss
        // it.
        popupWindow.set(PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true))
        popupWindow.get()!!.showAtLocation(rootView, Gravity.CENTER, 0, 0)
    }

    /** 出库（opt=1）、盘库（opt=2） */
    private fun toOpt(opt: Int, ware: Ware) {
        val popupWindow = AtomicReference<PopupWindow?>()
        val view = layoutInflater.inflate(R.layout.popup_ware_opt, null)
        view.findViewById<View>(R.id.iv_close).setOnClickListener(PopupCloseClickListener(popupWindow))
        view.findViewById<TextView>(R.id.tv_title).text = if (opt == 1) "出库" else "盘库"
        // Shows the current stock so the user can compare it with the quantity entered.
        view.findViewById<TextView>(R.id.tv_name).text = "${ware.name} 库存：${ware.inventory} ${ware.mu}"
        val etNum = view.findViewById<EditText>(R.id.et_num)
        // The same number field holds the outgoing quantity for opt 1 and the counted stock for
        // opt 2.
        etNum.hint = if (opt == 1) "出库数量" else "实盘数量"
        view.findViewById<View>(R.id.btn_save).setOnClickListener {
            if (etNum.text.toString().toDoubleOrNull() == null) {
                etNum.error = "请输入数量"
            } else {
                val body = JSONObject()
                body.put("ware", ware.id)
                body.put("opt", opt)
                body.put("num", etNum.text.toString().toDouble())
                // Stamped with the current time at save, whereas stock in lets the user pick the
                // date.
                body.put("time", SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date()))
                saveOpt(body, popupWindow)
            }
        }
        popupWindow.set(PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true))
        popupWindow.get()!!.showAtLocation(rootView, Gravity.CENTER, 0, 0)
    }

    /**
     * Posts the operation. A negative code shows the server message and leaves the popup open for
     * another try. Any other code dismisses the popup and reloads the list.
     */
    private fun saveOpt(body: JSONObject, popupWindow: AtomicReference<PopupWindow?>) {
        Api.showLoading(this, "正在保存")
        Root.http(GsonPost(
            "/fm/ware/opt/save",
            StringResult::class.java,
            body,
            Response.Listener { r ->
                if (r.code < 0) {
                    Api.error(this, r.msg ?: "保存出错")
                } else {
                    Api.ok(this)
                    // The popup was stored before it was shown, so get() is non-null by the time
                    // Save can be pressed.
                    popupWindow.get()!!.dismiss()
                    loadData()
                }
            },
            Response.ErrorListener { Api.error(this, "无法联网") }
        ))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reloads only when the add screen reports success.
        if (requestCode == REQUEST_ADD && resultCode == Activity.RESULT_OK) {
            loadData()
        }
    }

    companion object {
        private const val REQUEST_ADD = 100
    }
}
