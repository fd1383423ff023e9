/*
 * Shows two lists of unsettled payable account items, one from the ware-in endpoint and one from
 * the special-outcome endpoint, switched by two tabs that each own a RecyclerView and an
 * AccountAdapter. The shared filters qUser, qBegin and qEnd are set from the user and date chooser
 * views, and each change reruns toQuery, which reloads only the active tab from its first page and
 * shows that adapter's amount in tvAmount. Each tab keeps its own QAccount for paging: load-more
 * advances its offset, refresh widens a fresh query's limit by that offset, and a full load resets
 * the offset. Popup edits post through changeType1 or changeType2, reload the matching list and
 * set RESULT_OK.
 */
package com.albevel.ia.fm.ui.account

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.view.View
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Response
import com.android.volley.VolleyError
import com.albevel.ia.R
import com.albevel.ia.app.Api
import com.albevel.ia.app.Root
import com.albevel.ia.comp.adapter.RecyclerLinearLayoutManager
import com.albevel.ia.comp.ui.DateChosenView
import com.albevel.ia.comp.ui.UserChosenView
import com.albevel.ia.data.api.PageR
import com.albevel.ia.data.api.StringResult
import com.albevel.ia.data.model.User
import com.albevel.ia.fm.ui.account.adapter.AccountAdapter
import com.albevel.ia.fm.ui.account.vo.FmAccount
import com.albevel.ia.fm.ui.account.vo.FmAccountPay
import com.albevel.ia.fm.ui.manage.qo.QAccount
import com.albevel.ia.http.GsonPagePost
import com.albevel.ia.http.PojoPost
import com.scwang.smart.refresh.footer.BallPulseFooter
import com.scwang.smart.refresh.header.BezierRadarHeader
import com.scwang.smart.refresh.layout.api.RefreshLayout

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * Implements the click, date-set and time-set callbacks itself, so the same instance is handed as
 * listener to the views and to both picker dialogs.
 */
class FmAccountPayingActivity : AppCompatActivity(), View.OnClickListener, TimePickerDialog.OnTimeSetListener,
    DatePickerDialog.OnDateSetListener {

    /**
     * Index into tabs of the selected tab, 0 for ware-in and 1 for special; it stays -1 until the
     * first switchTab, and while it is -1 toQuery and loadData request nothing.
     */
    internal var tabIndex: Int = -1

    /**
     * Adapter for tab 1, fed by loadData1, refreshData1 and loadMoreData1; its amount is what
     * tvAmount shows after each of those responses.
     */
    internal lateinit var specialOutcomeAdapter: AccountAdapter
    /**
     * Adapter for tab 0, fed by loadData0, refreshData0 and loadMoreData0 in the same way.
     */
    internal lateinit var wareInOutcomeAdapter: AccountAdapter
    private lateinit var ucUser: UserChosenView
    internal lateinit var tvUser: TextView
    internal lateinit var tvDate: TextView
    private lateinit var dcDate: DateChosenView
    internal lateinit var rootView: View
    internal lateinit var tvAmount: TextView
    private lateinit var llOutcomeFoot: LinearLayout
    private lateinit var mySwipeRefreshLayout: RefreshLayout

    /**
     * Holds the two tab headers in index order, ware-in at 0 and special at 1, matching tabIndex
     * and the when branches throughout.
     */
    private val tabs = ArrayList<LinearLayout>()
    private lateinit var rvWareIn: RecyclerView
    private lateinit var rvSpecial: RecyclerView
    /**
     * Paging query for the ware-in list that lives as long as the activity; only its offset
     * carries over between calls, and loadMoreData0 copies the current filters into it before each
     * request.
     */
    private val wareInQ = QAccount()
    private val specialQ = QAccount()
    /**
     * Both colors stay 0 until onCreate reads them from resources, which must happen before the
     * first switchTab tints the headers.
     */
    private var unActColor: Int = 0
    private var actColor: Int = 0
    /**
     * Selected user filter; null means everyone, labelled 所有人, and leaves the user field of a
     * fresh query unset.
     */
    internal var qUser: User? = null
    private var user: User? = null
    private var user2: User? = null
    /**
     * Date range as strings; qBegin starts as today's yyyy-MM-dd and qEnd as null, and a null
     * bound is not copied into fresh queries.
     */
    internal var qBegin: String? = null
    internal var qEnd: String? = null

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fm_account_paying)
        tvUser = findViewById(R.id.tv_user)
        tvUser.setOnClickListener(this)
        ucUser = findViewById(R.id.uc_user)
        // The chooser and the label both start on 所有人, matching the initial null qUser.
        ucUser.init(false, "所有人")
        tvUser.setText("所有人")
        // Picking a user, or null for everyone, updates the filter and the label and then reruns
        // the query on the active tab.
        ucUser.setOnListener { u ->
            this.qUser = u
            tvUser.setText(if (u == null) "所有人" else u.name!!)
            toQuery()
        }
        rootView = this.window.decorView.findViewById(android.R.id.content)
        findViewById<View>(R.id.iv_back).setOnClickListener(this)
        tvDate = findViewById(R.id.tv_date)
        tvDate.setOnClickListener(this)
        val today = SimpleDateFormat("yyyy-MM-dd").format(Date())
        this.qBegin = today
        tvDate.setText(today)
        // tabIndex is still -1 here, so this toQuery matches no branch; the first load is issued
        // by switchTab(0) at the end of onCreate.
        toQuery()
        dcDate = findViewById(R.id.dc_date)
        tvAmount = findViewById(R.id.tv_amount)
        // The chooser reports both bounds and a display name; the name replaces the date label and
        // both bounds overwrite the filters before the re-query.
        dcDate.setOnListener { begin, end, name ->
            this.qBegin = begin
            this.qEnd = end
            tvDate.setText(name)
            toQuery()
        }

        llOutcomeFoot = findViewById(R.id.ll_outcome_foot)

        // RefreshLayout is an interface, so the view is cast after lookup
        mySwipeRefreshLayout = findViewById<View>(R.id.swiperefresh) as RefreshLayout
        mySwipeRefreshLayout.setRefreshHeader(BezierRadarHeader(this))
        mySwipeRefreshLayout.setRefreshFooter(BallPulseFooter(this))
        mySwipeRefreshLayout.setOnRefreshListener(AccountPayingRefreshListener(this))
        tabs.add(findViewById(R.id.ll_ware_in))
        tabs.add(findViewById(R.id.ll_special))
        for (tab in tabs) {
            tab.setOnClickListener(this)
        }

        rvWareIn = findViewById(R.id.rv_ware_in)
        rvWareIn.setLayoutManager(RecyclerLinearLayoutManager(this))
        wareInOutcomeAdapter = AccountAdapter(this, 7)
        wareInOutcomeAdapter.setListener(WareInPayConfirmHandler(this))
        rvWareIn.setAdapter(wareInOutcomeAdapter)
        rvSpecial = findViewById(R.id.rv_special)
        rvSpecial.setLayoutManager(RecyclerLinearLayoutManager(this))
        specialOutcomeAdapter = AccountAdapter(this, 8)
        specialOutcomeAdapter.setListener(SpecialPayConfirmHandler(this))
        rvSpecial.setAdapter(specialOutcomeAdapter)

        // Must run before switchTab(0) below, since switchTab tints the headers with these colors.
        unActColor = resources.getColor(R.color.colorUnAct, null)
        actColor = resources.getColor(R.color.colorAct, null)
        // 默认显示进货
        switchTab(0)
    }

    /**
     * Ignores a repeat of the current tab. Otherwise it resets the old header's text and icon
     * tints to unActColor and hides its list, then colors the new header with actColor, shows its
     * list, resets its paging offset to 0 and loads it. Only direct TextView children and
     * ImageViews one level inside a RelativeLayout child are recolored.
     */
    private fun switchTab(index: Int) {
        if (tabIndex == index) return

        // Skipped on the first call, when no tab was active yet to deselect.
        if (tabIndex != -1) {
            val jeLast = tabs[tabIndex]
            for (v in jeLast.children) {
                if (v is TextView) {
                    v.setTextColor(unActColor)
                } else if (v is RelativeLayout) {
                    for (c2 in v!!.children) {
                        if (c2 is ImageView) {
                            c2.drawable.setTint(unActColor)
                        }
                    }
                }
            }

            when (tabIndex) {
                0 -> {
                    rvWareIn.visibility = View.GONE
                }

                1 -> {
                    rvSpecial.visibility = View.GONE
                }
            }
        }
        // tabIndex must be updated before loadData below, which dispatches on it.
        tabIndex = index
        val jeNow = tabs[index]
        for (v in jeNow.children) {
            if (v is TextView) {
                v.setTextColor(actColor)
            } else if (v is RelativeLayout) {
                for (c2 in v!!.children) {
                    if (c2 is ImageView) {
                        c2.drawable.setTint(actColor)
                    }
                }
            }
        }
        when (tabIndex) {
            0 -> {
                rvWareIn.visibility = View.VISIBLE
                this.wareInQ.offset = 0
            }

            1 -> {
                rvSpecial.visibility = View.VISIBLE
                this.specialQ.offset = 0
            }
        }

        loadData()
    }

    // 改变订单类型
    internal fun changeType1(vo: FmAccountPay, pw: PopupWindow) {
        // Posts the edited item to the ware-in update endpoint. A negative code shows the server
        // message and leaves the popup open; otherwise the ware-in list reloads from its first
        // page, the popup closes and RESULT_OK is set for the caller. Both outcomes hide the
        // loading indicator, which is not shown in this method.
        Root.http(
            PojoPost(
                "/fm/ware/in/update",
                StringResult::class.java,
                vo,
                object : Response.Listener<StringResult> {
                    override fun onResponse(r: StringResult?) {
                        Api.hideLoading()
                        if (r!!.code < 0) {
                            Toast.makeText(this@FmAccountPayingActivity, r?.msg ?: "更新失败", Toast.LENGTH_LONG)
                                .show()
                        } else {
                            loadData0()
                            pw.dismiss()
                            Toast.makeText(this@FmAccountPayingActivity, "更新成功", Toast.LENGTH_LONG).show()
                            setResult(RESULT_OK)
                        }
                    }
                },
                object : Response.ErrorListener {
                    override fun onErrorResponse(error: VolleyError?) {
                        Toast.makeText(this@FmAccountPayingActivity, "更新失败", Toast.LENGTH_LONG).show()
                        Api.hideLoading()
                    }
                })
        )
    }

    /**
     * Same flow as changeType1, but it saves through the special-outcome endpoint and reloads the
     * special list with loadData1.
     */
    internal fun changeType2(vo: FmAccountPay, pw: PopupWindow) {
        Root.http(
            PojoPost(
                "/fm/outcome/special/save",
                StringResult::class.java,
                vo,
                object : Response.Listener<StringResult> {
                    override fun onResponse(r: StringResult) {
                        Api.hideLoading()
                        if (r!!.code < 0) {
                            Toast.makeText(this@FmAccountPayingActivity, r?.msg ?: "更新失败", Toast.LENGTH_LONG)
                                .show()
                        } else {
                            loadData1()
                            pw.dismiss()
                            Toast.makeText(this@FmAccountPayingActivity, "更新成功", Toast.LENGTH_LONG).show()
                            setResult(RESULT_OK)
                        }
                    }
                },
                object : Response.ErrorListener {
                    override fun onErrorResponse(error: VolleyError?) {
                        Toast.makeText(this@FmAccountPayingActivity, "更新失败", Toast.LENGTH_LONG).show()
                        Api.hideLoading()
                    }
                })
        )
    }

    /**
     * Target label for the next date or time picker result; it is set by toPickDate and
     * toPickTime, and both callbacks require it to be non-null.
     */
    var lastPick: TextView? = null
    override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
        // DatePicker months are zero-based, so month + 1 gives the calendar month: month 0 and day
        // 5 end the text in -01-05.
        lastPick!!.setText(String.format("%04d-%02d-%02d", year, month + 1, dayOfMonth))
    }

    override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
        // Pads each part to two digits, so hour 7 and minute 5 give 07:05, while values above 9
        // are used as they are.
        lastPick!!.setText((if (hourOfDay > 9) hourOfDay.toString() else "0${hourOfDay}") + ":" + (if (minute > 9) minute.toString() else "0${minute}"))
    }

    /**
     * Opens the date picker on the label's yyyy-MM-dd text, or on the current date when the label
     * is blank; text that does not start with that pattern makes parse throw.
     */
    internal fun toPickDate(v: TextView) {
        lastPick = v
        var d: Date? = null
        val t = v.text
        if (!t.isBlank()) {
            d = SimpleDateFormat("yyyy-MM-dd").parse(t.toString())
        }
        if (d != null) {
            val c = Calendar.getInstance()
            c.time = d!!
            DatePickerDialog(this, this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
        } else {
            val c = Calendar.getInstance()
            DatePickerDialog(this, this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
        }
    }

    /**
     * Splits the label on the colon into hour and minute and opens a 24-hour picker there, while
     * blank text opens it at 00:00; text without a colon or with non-numeric parts fails at the
     * index or in parseInt.
     */
    internal fun toPickTime(v: TextView) {
        lastPick = v
        val t = v.text
        if (!t.isBlank()) {
            val times = t.split(":")
            TimePickerDialog(this, this, Integer.parseInt(times[0]), Integer.parseInt(times[1]), true).show()
        } else {
            TimePickerDialog(this, this, 0, 0, true).show()
        }
    }


    /**
     * Reloads the active tab from its first page; with tabIndex at -1 nothing is requested.
     */
    private fun loadData() {
        when (tabIndex) {
            0 -> {
                this.loadData0()
            }

            1 -> {
                this.loadData1()
            }
        }
    }

    override fun onClick(v: View?) {
        // Dispatches on the view id; clicks from any other view are ignored.
        when (v!!.id) {
            R.id.iv_back -> {
                finish()
            }

            R.id.ll_ware_in -> {
                switchTab(0)
            }

            R.id.ll_special -> {
                switchTab(1)
            }

            R.id.tv_date -> {
                choseDate()
            }

            R.id.tv_user -> {
                choseUser()
            }
        }
    }

    private fun choseUser() {
        // Opens the user chooser with the current filter's id, or null when everyone is selected.
        ucUser.show(this.qUser?.id)
    }

    private fun choseDate() {
        // Only reveals the date chooser; the picked range comes back through the listener set in
        // onCreate.
        dcDate.visibility = View.VISIBLE
    }

    /**
     * 根据条件 查询
     */
    private fun toQuery() {
        // Same dispatch as loadData, used after each filter change so only the visible tab is
        // re-queried.
        when (tabIndex) {
            0 -> {
                this.loadData0()
            }

            1 -> {
                this.loadData1()
            }
        }
    }


    /**
     * 采购结算 默认查询 按照 条件
     */
    private fun loadData0() {
        // Full reload of the ware-in list. It builds a fresh QAccount with only the non-null
        // filters plus the farm, then replaces the adapter rows and shows the adapter's amount, or
        // shows the server message in an alert when the code is negative.
        val ctx = this@FmAccountPayingActivity
        Api.showLoading(ctx)
        // After two load-mores the offset is 2 × limit; resetting it here makes the next
        // loadMoreData0 request offset = limit, the second page, again.
        this.wareInQ.offset = 0 // 重新查询，分页从头开始
        // The farm comes from the logged-in user's org and is sent with every query, whatever the
        // filters are.
        val stateFarm = Root.user.org
        // 查询列表
        val q = QAccount()
        this.qBegin?.let { q.begin = it }
        this.qEnd?.let { q.end = it }
        this.qUser?.let { q.user = it.id }
        q.farm = stateFarm
        Api.showLoading(ctx)
        Root.http(GsonPagePost(
            "/fm/ware/in/undone/page",
            FmAccount::class.java, q,
            object : Response.Listener<PageR<FmAccount>> {
                override
                fun onResponse(r: PageR<FmAccount>?) {
                    Api.hideLoading()

                    if (r!!.code < 0) {
                        Api.alert(ctx, r?.msg ?: "查询出错")
                    } else {
                        // resetItems replaces the rows rather than appending, so a reload never
                        // duplicates rows already shown.
                        wareInOutcomeAdapter.resetItems(r.rows!!)
                        tvAmount.setText(wareInOutcomeAdapter.amount.toString())
                    }
                }
            },
            AccountHideLoadingErrorListener
        ))
    }

    /**
     * 默认查询 按照 条件
     */
    private fun loadData1() {
        // Same as loadData0, but for the special-outcome endpoint, specialOutcomeAdapter and
        // specialQ.
        val ctx = this@FmAccountPayingActivity
        Api.showLoading(ctx)
        this.specialQ.offset = 0 // 重新查询，分页从头开始
        val stateFarm = Root.user.org
        // 查询列表
        val q = QAccount()
        this.qBegin?.let { q.begin = it }
        this.qEnd?.let { q.end = it }
        this.qUser?.let { q.user = it.id }
        q.farm = stateFarm
        Api.showLoading(ctx)
        Root.http(GsonPagePost(
            "/fm/outcome/special/undone/page",
            FmAccount::class.java,
            q,
            object : Response.Listener<PageR<FmAccount>> {
                override fun onResponse(r: PageR<FmAccount>?) {
                    Api.hideLoading()

                    if (r!!.code < 0) {
                        Api.alert(ctx, r?.msg ?: "查询出错")
                    } else {
                        specialOutcomeAdapter.resetItems(r.rows!!)
                        tvAmount.setText(specialOutcomeAdapter.amount.toString())
                    }
                }
            },
            AccountHideLoadingErrorListener
        ))
    }

    /**
     * Re-fetches everything already shown, without the loading indicator. The limit is widened by
     * the current offset, so with the offset at 2 × limit after two load-mores the request asks
     * for 3 × limit rows, and resetItems keeps all loaded pages instead of dropping back to one.
     * wareInQ is left unchanged, so load-more continues from the same point.
     */
    internal fun refreshData0() {
        val stateFarm = Root.user.org

        val q = QAccount()
        q.limit += wareInQ.offset
        this.qBegin?.let { q.begin = it }
        this.qEnd?.let { q.end = it }
        this.qUser?.let { q.user = it.id }
        q.farm = stateFarm
        Root.http(GsonPagePost(
            "/fm/ware/in/undone/page",
            FmAccount::class.java, q,
            object : Response.Listener<PageR<FmAccount>> {
                override
                fun onResponse(r: PageR<FmAccount>?) {
                    if (r!!.code < 0) {
                        // Unlike the other handlers, this alert shows a fixed message rather than
                        // r.msg.
                        Api.alert(this@FmAccountPayingActivity, "查询出错")
                    } else {
                        wareInOutcomeAdapter.resetItems(r.rows!!)
                        tvAmount.setText(wareInOutcomeAdapter.amount.toString())
                        Toast.makeText(this@FmAccountPayingActivity, "数据已最新", Toast.LENGTH_SHORT)
                            .show()
                    }
                }
            },
            AccountHideLoadingErrorListener
        ))
    }

    /**
     * Same widening as refreshData0 for the special list; the filters and the limit all go on a
     * fresh query, so the order they are set in does not matter.
     */
    internal fun refreshData1() {
        val stateFarm = Root.user.org

        val q = QAccount()
        this.qBegin?.let { q.begin = it }
        this.qEnd?.let { q.end = it }
        this.qUser?.let { q.user = it.id }
        q.farm = stateFarm
        q.limit += specialQ.offset
        Root.http(GsonPagePost(
            "/fm/outcome/special/undone/page",
            FmAccount::class.java, q,
            object : Response.Listener<PageR<FmAccount>> {
                override
                fun onResponse(r: PageR<FmAccount>?) {
                    if (r!!.code < 0) {
                        Api.alert(this@FmAccountPayingActivity, r?.msg ?: "查询出错")
                    } else {
                        specialOutcomeAdapter.resetItems(r.rows!!)
                        tvAmount.setText(specialOutcomeAdapter.amount.toString())
                        Toast.makeText(this@FmAccountPayingActivity, "数据已最新", Toast.LENGTH_SHORT)
                            .show()
                    }
                }
            },
            AccountHideLoadingErrorListener
        ))
    }

    /**
     * Fetches the next ware-in page on the persistent query. The filters are assigned directly, so
     * a cleared user or a null end also clears them here. The offset grows by limit before the
     * request, so from 0 it becomes limit, the second page. An empty page only shows a toast;
     * otherwise the rows are appended and tvAmount shows the adapter's new amount.
     */
    internal fun loadMoreData0() {
        val stateFarm = Root.user.org
        wareInQ.begin = this.qBegin
        wareInQ.end = this.qEnd
        wareInQ.user = this.qUser?.id
        wareInQ.farm = stateFarm
        wareInQ.offset = wareInQ.offset + wareInQ.limit
        Root.http(GsonPagePost(
            "/fm/ware/in/undone/page",
            FmAccount::class.java, wareInQ,
            object : Response.Listener<PageR<FmAccount>> {
                override
                fun onResponse(r: PageR<FmAccount>?) {
                    if (r!!.code < 0) {
                        Api.alert(this@FmAccountPayingActivity, r?.msg ?: "查询出错")
                    } else {
                        if (r.rows!!.size == 0) {
                            Toast.makeText(this@FmAccountPayingActivity, "暂无更多数据", Toast.LENGTH_SHORT)
                                .show()
                        } else {
                            wareInOutcomeAdapter.appendItems(r.rows!!)
                            tvAmount.setText(wareInOutcomeAdapter.amount.toString())
                            Toast.makeText(this@FmAccountPayingActivity, "数据已加载", Toast.LENGTH_SHORT)
                                .show()
                        }
                    }
                }
            },
            AccountIgnoreErrorListener
        ))
    }

    /**
     * Same paging as loadMoreData0, but on specialQ, the special-outcome endpoint and
     * specialOutcomeAdapter.
     */
    internal fun loadMoreData1() {
        val stateFarm = Root.user.org
        specialQ.begin = this.qBegin
        specialQ.end = this.qEnd
        specialQ.user = this.qUser?.id
        specialQ.farm = stateFarm
        specialQ.offset = specialQ.offset + specialQ.limit
        Root.http(GsonPagePost(
            "/fm/outcome/special/undone/page",
            FmAccount::class.java, specialQ,
            object : Response.Listener<PageR<FmAccount>> {
                override
                fun onResponse(r: PageR<FmAccount>?) {
                    if (r!!.code < 0) {
                        Api.alert(this@FmAccountPayingActivity, r?.msg ?: "查询出错")
                    } else {
                        if (r.rows!!.size == 0) {
                            Toast.makeText(this@FmAccountPayingActivity, "暂无更多数据", Toast.LENGTH_SHORT)
                                .show()
                        } else {
                            specialOutcomeAdapter.appendItems(r.rows!!)
                            tvAmount.setText(specialOutcomeAdapter.amount.toString())
                            Toast.makeText(this@FmAccountPayingActivity, "数据已加载", Toast.LENGTH_SHORT)
                                .show()
                        }
                    }
                }
            },
            AccountIgnoreErrorListener
        ))
    }
}
