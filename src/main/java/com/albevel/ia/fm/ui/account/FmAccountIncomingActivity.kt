/*
 * Lists undone incoming-payment records in two tabs, sale receipts and other receipts, filtered by
 * a date range and an optional operator, and saves edits to single records. The filter state lives
 * in qBegin, qEnd and qUser. The date chooser, the user chooser and the tabs all write to it and
 * then call toQuery or switchTab, which pick loadData0 or loadData1 by tabIndex. Each tab keeps
 * its own paging object (saleQ, otherQ): a first load resets its offset, a load-more call moves it
 * one page forward, and a refresh re-requests every row shown so far in one call. Saving through
 * changeType1 or changeType2 reloads the matching tab and sets RESULT_OK; pull-to-refresh and
 * adapter events go to separate listener objects that are given this activity.
 */
package com.albevel.ia.fm.ui.account

import android.app.Activity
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
import com.albevel.ia.fm.ui.account.vo.FmAccountIncome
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
 * 确认收款：按日期和操作员查询未完成的售出收款与其他收款
 */
class FmAccountIncomingActivity : AppCompatActivity(), View.OnClickListener, TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {
    internal lateinit var rootView: View
    internal lateinit var tvAmount: TextView
    internal lateinit var tvDate: TextView
    internal lateinit var tvUser: TextView
    private lateinit var ucUser: UserChosenView
    private lateinit var mySwipeRefreshLayout: RefreshLayout
    /**
     * Operator filter; null means everyone, which the label shows as 所有人 and the queries express
     * by leaving the user field unset.
     */
    internal var qUser: User? = null
    /**
     * Start of the date filter as text, set to today in yyyy-MM-dd at startup and later replaced
     * by whatever the date chooser reports.
     */
    internal var qBegin: String? = null
    /**
     * End of the date filter; it stays null until the date chooser supplies one, so the first
     * queries send only a start date.
     */
    internal var qEnd: String? = null
    /**
     * Text view that the next onDateSet or onTimeSet writes into; toPickDate and toPickTime set it
     * before opening a dialog, and both callbacks throw if it is still null.
     */
    var lastPick: TextView? = null
    /**
     * 0 while the sale tab is shown and 1 for the other tab, kept in step with tabIndex by
     * switchTab.
     */
    internal var accountType = 0
    private lateinit var rvOther: RecyclerView
    private lateinit var rvSale: RecyclerView
    private lateinit var llIncomeFoot: LinearLayout
    internal lateinit var saleIncomeAdapter: AccountAdapter
    internal lateinit var otherIncomeAdapter: AccountAdapter
    private lateinit var dcDate: DateChosenView
    /**
     * Index into tabs of the selected tab; -1 means none yet, so the first switchTab call skips
     * resetting an old tab and toQuery loads nothing.
     */
    private var tabIndex = -1
    private val tabs = ArrayList<LinearLayout>()
    /**
     * Paging state for the sale list; loadMoreData0 copies the current filters into it, and
     * refreshData0 reads its offset.
     */
    private val saleQ = QAccount()
    /**
     * Paging state for the other-income list, used the same way by loadMoreData1 and refreshData1.
     */
    private val otherQ = QAccount()
    private var unActColor = 0
    private var actColor = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fm_account_incoming)

        tvUser = findViewById(R.id.tv_user)
        tvUser.setOnClickListener(this)
        ucUser = findViewById(R.id.uc_user)
        // The label and the chooser both start on 所有人, matching qUser being null.
        ucUser.init(false, "所有人")
        tvUser.text = "所有人"
        // Picking a user, or clearing back to null, updates the filter and the label and then
        // reloads the current tab.
        ucUser.setOnListener { user: User? ->
            qUser = user
            tvUser.text = if (user == null) {
                "所有人"
            } else {
                // A chosen user whose name is null throws here before the reload runs.
                user.name!!
            }
            toQuery()
        }
        findViewById<View>(R.id.iv_back).setOnClickListener(this)
        mySwipeRefreshLayout = findViewById<View>(R.id.swiperefresh) as RefreshLayout
        mySwipeRefreshLayout.setRefreshHeader(BezierRadarHeader(this))
        mySwipeRefreshLayout.setRefreshFooter(BallPulseFooter(this))
        // The refresh listener receives this activity and works through its internal refresh and
        // load-more methods.
        mySwipeRefreshLayout.setOnRefreshListener(AccountIncomingRefreshListener(this))

        tvAmount = findViewById(R.id.tv_amount)

        tvDate = findViewById(R.id.tv_date)
        tvDate.setOnClickListener(this)
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        qBegin = sdf.format(Date())
        tvDate.text = qBegin
        dcDate = findViewById(R.id.dc_date)

        // Content root of the window, held in an internal field for code outside this class.
        rootView = window.decorView.findViewById(android.R.id.content)
        llIncomeFoot = findViewById(R.id.ll_income_foot)
        // The date chooser reports start, end and a display label together; all three replace the
        // current filter before the reload.
        dcDate.setOnListener { begin: String?, end: String?, label: String? ->
            qBegin = begin
            qEnd = end
            tvDate.text = label
            toQuery()
        }
        qBegin = SimpleDateFormat("yyyy-MM-dd").format(Date())
        tvDate.text = qBegin
        // tabIndex is still -1 at this point, so this call loads nothing; the first request comes
        // from switchTab(0) at the end of onCreate.
        toQuery()

        tabs.add(findViewById(R.id.ll_sale))
        tabs.add(findViewById(R.id.ll_other))
        for (tab in tabs) {
            tab.setOnClickListener(this)
        }

        rvSale = findViewById(R.id.rv_sale)
        rvOther = findViewById(R.id.rv_other)
        rvSale.setLayoutManager(RecyclerLinearLayoutManager(this))
        // The two lists each get their own adapter and handler; the load methods replace or append
        // rows in them and read each adapter's amount into tvAmount.
        saleIncomeAdapter = AccountAdapter(this, 5)
        saleIncomeAdapter.setListener(SaleIncomeConfirmHandler(this))
        rvSale.setAdapter(saleIncomeAdapter)
        rvOther.setLayoutManager(RecyclerLinearLayoutManager(this))
        otherIncomeAdapter = AccountAdapter(this, 6)
        otherIncomeAdapter.setListener(OtherIncomeConfirmHandler(this))
        rvOther.setAdapter(otherIncomeAdapter)
        unActColor = resources.getColor(R.color.colorUnAct, null)
        actColor = resources.getColor(R.color.colorAct, null)

        // Selecting tab 0 has to come last, because switchTab uses the tabs, lists and colours set
        // above and triggers the first load.
        switchTab(0)
    }

    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        // DatePickerDialog reports months from 0, hence the +1; month 0 with day 5 is written as
        // 01 and 05.
        lastPick!!.text = String.format("%04d-%02d-%02d", year, month + 1, dayOfMonth)
    }

    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        // Both parts are padded to two digits: hour 9 and minute 5 give 09:05, while hour 14 and
        // minute 30 give 14:30.
        lastPick!!.text = (if (hourOfDay > 9) hourOfDay.toString() else "0$hourOfDay") + ":" + if (minute > 9) minute else "0$minute"
    }

    /**
     * Opens a date dialog on the date already in v, or on today when v is blank; non-blank text
     * that does not start with a yyyy-MM-dd date makes parse throw ParseException.
     */
    internal fun toPickDate(v: TextView) {
        lastPick = v
        val text = v.text
        var d: Date? = null
        if (text.isNotBlank()) {
            val sdfDate = SimpleDateFormat("yyyy-MM-dd")
            d = sdfDate.parse(text.toString())
        }
        if (d != null) {
            val c = Calendar.getInstance()
            c.time = d
            val mYear = c[Calendar.YEAR]
            // Calendar months are 0-based, the same base the dialog expects, so no adjustment is
            // needed here.
            val mMonth = c[Calendar.MONTH]
            val mDay = c[Calendar.DAY_OF_MONTH]
            val dlg = DatePickerDialog(this, this, mYear, mMonth, mDay)
            dlg.show()
        } else {
            val c = Calendar.getInstance()
            val dlg = DatePickerDialog(this, this, c[Calendar.YEAR], c[Calendar.MONTH], c[Calendar.DAY_OF_MONTH])
            dlg.show()
        }
    }

    /**
     * Expects v to hold hour and minute digits separated by a colon; text without a colon or with
     * non-digits throws before the dialog opens, and blank text starts at 00:00.
     */
    internal fun toPickTime(v: TextView) {
        lastPick = v
        val text = v.text
        if (text.isNotBlank()) {
            val split = text.split(":").toTypedArray()
            val dlg = TimePickerDialog(this, this, split[0].toInt(), split[1].toInt(), true)
            dlg.show()
        } else {
            val dlg = TimePickerDialog(this, this, 0, 0, true)
            dlg.show()
        }
    }

    /**
     * Saves an edited sale receipt. A non-negative code reloads the sale tab from the first page,
     * closes the popup and sets RESULT_OK for the activity that started this one. A negative code
     * shows the server message, or 更新失败 when there is none, and leaves the popup open.
     */
    internal fun changeType1(vo: FmAccountIncome, pw: PopupWindow) {
        Root.http(PojoPost("/fm/income/sale/save", StringResult::class.java,
                vo, Response.Listener { r: StringResult? ->
            Api.hideLoading()
            if (r!!.code < 0) {
                Toast.makeText(this@FmAccountIncomingActivity, if (r.msg == null) "更新失败" else r.msg, Toast.LENGTH_LONG).show()
            } else {
                loadData0()
                pw.dismiss()
                Toast.makeText(this@FmAccountIncomingActivity, "更新成功", Toast.LENGTH_LONG).show()
                setResult(Activity.RESULT_OK)
            }
        }, Response.ErrorListener {
            Toast.makeText(this@FmAccountIncomingActivity, "更新失败", Toast.LENGTH_LONG).show()
            Api.hideLoading()
        }))
    }

    /**
     * Same flow as changeType1 against the other-income save endpoint, reloading the other tab on
     * success.
     */
    internal fun changeType2(vo: FmAccountIncome, pw: PopupWindow) {
        Root.http(PojoPost("/fm/income/other/save", StringResult::class.java,
                vo, Response.Listener { r: StringResult? ->
            Api.hideLoading()
            if (r!!.code < 0) {
                Toast.makeText(this@FmAccountIncomingActivity, if (r.msg == null) "更新失败" else r.msg, Toast.LENGTH_LONG).show()
            } else {
                loadData1()
                pw.dismiss()
                Toast.makeText(this@FmAccountIncomingActivity, "更新成功", Toast.LENGTH_LONG).show()
                setResult(Activity.RESULT_OK)
            }
        }, Response.ErrorListener {
            Toast.makeText(this@FmAccountIncomingActivity, "更新失败", Toast.LENGTH_LONG).show()
            Api.hideLoading()
        }))
    }

    override fun onClick(v: View?) {
        // Ids not listed here are ignored.
        when (v!!.id) {
            R.id.iv_back -> finish()
            R.id.ll_sale -> switchTab(0)
            R.id.ll_other -> switchTab(1)
            R.id.tv_date -> choseDate()
            R.id.tv_user -> choseUser()
        }
    }

    /**
     * Opens the chooser on the current user's id, or with null when the filter is everyone.
     */
    private fun choseUser() {
        val u = qUser
        val id = u?.id
        ucUser.show(id)
    }

    private fun choseDate() {
        // This only shows the chooser; the query runs when its listener reports a range.
        dcDate.visibility = View.VISIBLE
    }

    /**
     * Choosing the current tab again does nothing. Otherwise the old tab is dimmed and its list
     * hidden, and the new tab is highlighted and shown, with its offset reset and its data loaded.
     */
    private fun switchTab(i: Int) {
        if (tabIndex == i) return
        if (tabIndex != -1) {
            val oldTab = tabs[tabIndex]
            // Only direct TextView children, and ImageViews one level down inside a
            // RelativeLayout, are recoloured; deeper views keep their colours.
            for (v in oldTab.children) {
                if (v is TextView) {
                    v.setTextColor(unActColor)
                } else if (v is RelativeLayout) {
                    for (vi in v.children) {
                        if (vi is ImageView) {
                            vi.drawable.setTint(unActColor)
                        }
                    }
                }
            }
            when (tabIndex) {
                0 -> rvSale.visibility = View.GONE
                1 -> rvOther.visibility = View.GONE
            }
        }
        tabIndex = i
        val tab = tabs[i]
        for (v in tab.children) {
            if (v is TextView) {
                v.setTextColor(actColor)
            } else if (v is RelativeLayout) {
                for (vi in v.children) {
                    if (vi is ImageView) {
                        vi.drawable.setTint(actColor)
                    }
                }
            }
        }
        when (tabIndex) {
            0 -> {
                accountType = 0
                rvSale.visibility = View.VISIBLE
                saleQ.offset = 0
            }
            1 -> {
                accountType = 1
                rvOther.visibility = View.VISIBLE
                otherQ.offset = 0
            }
        }
        loadData()
    }

    /**
     * Chooses the loader by tabIndex; with -1 nothing is requested.
     */
    private fun loadData() {
        when (tabIndex) {
            0 -> {
                loadData0()
            }
            1 -> {
                loadData1()
            }
        }
    }

    /**
     * Loads the first page of undone sale receipts with the current filters and replaces the list.
     * A fresh QAccount is sent, so its paging values come from QAccount itself, not from saleQ.
     */
    private fun loadData0() {
        Api.showLoading(this)
        saleQ.offset = 0 // 重新查询，分页从头开始
        val org = Root.user.org
        val qb = QAccount()
        val begin = qBegin
        if (begin != null) qb.begin = begin
        val end = qEnd
        if (end != null) qb.end = end
        val user = qUser
        if (user != null) qb.user = user.id
        // The farm filter is always the signed-in user's org.
        qb.farm = org
        Api.showLoading(this)
        Root.http(GsonPagePost("/fm/income/sale/undone/page",
                FmAccount::class.java,
                qb,
                Response.Listener { r: PageR<FmAccount>? ->
                    Api.hideLoading()
                    // A negative code alerts with the server message or 查询出错 and keeps the old
                    // rows; otherwise the rows replace the list, and a null rows field throws.
                    if (r!!.code < 0) {
                        Api.alert(this@FmAccountIncomingActivity, r.msg ?: "查询出错")
                    } else {
                        saleIncomeAdapter.resetItems(r.rows!!)
                        tvAmount.text = saleIncomeAdapter.amount.toString()
                    }
                },
                AccountHideLoadingErrorListener))
    }

    /**
     * Mirror of loadData0 for undone other receipts, feeding otherIncomeAdapter.
     */
    private fun loadData1() {
        Api.showLoading(this)
        otherQ.offset = 0 // 重新查询，分页从头开始
        val org = Root.user.org
        val qb = QAccount()
        val begin = qBegin
        if (begin != null) qb.begin = begin
        val end = qEnd
        if (end != null) qb.end = end
        val user = qUser
        if (user != null) qb.user = user.id
        qb.farm = org
        Api.showLoading(this)
        Root.http(GsonPagePost("/fm/income/other/undone/page",
                FmAccount::class.java,
                qb,
                Response.Listener { r: PageR<FmAccount>? ->
                    Api.hideLoading()
                    if (r!!.code < 0) {
                        Api.alert(this@FmAccountIncomingActivity, r.msg
                                ?: "查询出错")
                    } else {
                        otherIncomeAdapter.resetItems(r.rows!!)
                        tvAmount.text = otherIncomeAdapter.amount.toString()
                    }
                },
                AccountHideLoadingErrorListener))
    }

    /**
     * Re-fetches every sale row loaded so far in one request, without a loading overlay, by
     * widening the limit instead of paging. For example, with page limit L after two load-more
     * calls, saleQ.offset is 2L, so this asks for 3L rows.
     */
    internal fun refreshData0() {
        val org = Root.user.org
        val qb = QAccount()
        val begin = qBegin
        if (begin != null) qb.begin = begin
        val end = qEnd
        if (end != null) qb.end = end
        val user = qUser
        if (user != null) qb.user = user.id
        qb.farm = org
        qb.limit = qb.limit + saleQ.offset
        Root.http(GsonPagePost("/fm/income/sale/undone/page",
                FmAccount::class.java,
                qb,
                Response.Listener { r: PageR<FmAccount>? ->
                    if (r!!.code < 0) {
                        Api.alert(this@FmAccountIncomingActivity, r.msg
                                ?: "查询出错")
                    } else {
                        saleIncomeAdapter.resetItems(r.rows!!)
                        tvAmount.text = saleIncomeAdapter.amount.toString()
                        // The toast confirms the refresh only on success; errors go to
                        // AccountIgnoreErrorListener.
                        Toast.makeText(this@FmAccountIncomingActivity, "数据已最新", Toast.LENGTH_SHORT).show()
                    }
                },
                AccountIgnoreErrorListener))
    }

    /**
     * Mirror of refreshData0 for the other tab; unlike it, this one also calls Api.hideLoading
     * when a response arrives.
     */
    internal fun refreshData1() {
        val org = Root.user.org
        val qb = QAccount()
        qb.limit = qb.limit + otherQ.offset
        val begin = qBegin
        if (begin != null) qb.begin = begin
        val end = qEnd
        if (end != null) qb.end = end
        val user = qUser
        if (user != null) qb.user = user.id
        qb.farm = org
        Root.http(GsonPagePost("/fm/income/other/undone/page",
                FmAccount::class.java,
                qb,
                Response.Listener { r: PageR<FmAccount>? ->
                    Api.hideLoading()
                    if (r!!.code < 0) {
                        Api.alert(this@FmAccountIncomingActivity, r.msg
                                ?: "查询出错")
                    } else {
                        otherIncomeAdapter.resetItems(r.rows!!)
                        tvAmount.text = otherIncomeAdapter.amount.toString()
                        Toast.makeText(this@FmAccountIncomingActivity, "数据已最新", Toast.LENGTH_SHORT).show()
                    }
                },
                AccountIgnoreErrorListener))
    }

    /**
     * Requests the next sale page through saleQ itself, so the offset accumulates across calls. An
     * empty page only shows 暂无更多数据 and appends nothing.
     */
    internal fun loadMoreData0() {
        val org = Root.user.org
        saleQ.begin = qBegin
        saleQ.end = qEnd
        saleQ.user = qUser?.id
        saleQ.farm = org
        // The offset moves before the request and stays moved whatever comes back; from offset 0
        // with limit L, this call asks for the L rows starting at row L.
        saleQ.offset = saleQ.offset + saleQ.limit
        Root.http(GsonPagePost("/fm/income/sale/undone/page",
                FmAccount::class.java,
                saleQ,
                Response.Listener { r: PageR<FmAccount>? ->
                    if (r!!.code < 0) {
                        Api.alert(this@FmAccountIncomingActivity, r.msg
                                ?: "查询出错")
                    } else {
                        if (r.rows!!.size == 0) {
                            Toast.makeText(this@FmAccountIncomingActivity, "暂无更多数据", Toast.LENGTH_SHORT).show()
                        } else {
                            saleIncomeAdapter.appendItems(r.rows!!)
                            // The total is read from the adapter again after each append, so the
                            // label follows the whole list rather than the new page.
                            tvAmount.text = saleIncomeAdapter.amount.toString()
                            Toast.makeText(this@FmAccountIncomingActivity, "数据已加载", Toast.LENGTH_SHORT).show()
                        }
                    }
                },
                AccountIgnoreErrorListener))
    }

    /**
     * Mirror of loadMoreData0 for the other tab, advancing otherQ.
     */
    internal fun loadMoreData1() {
        val org = Root.user.org
        otherQ.begin = qBegin
        otherQ.end = qEnd
        otherQ.user = qUser?.id
        otherQ.farm = org
        // As in loadMoreData0, the offset is advanced before the response arrives.
        otherQ.offset = otherQ.offset + otherQ.limit
        Root.http(GsonPagePost("/fm/income/other/undone/page",
                FmAccount::class.java,
                otherQ,
                Response.Listener { r: PageR<FmAccount>? ->
                    if (r!!.code < 0) {
                        Api.alert(this@FmAccountIncomingActivity, r.msg
                                ?: "查询出错")
                    } else {
                        if (r.rows!!.size == 0) {
                            Toast.makeText(this@FmAccountIncomingActivity, "暂无更多数据", Toast.LENGTH_SHORT).show()
                        } else {
                            otherIncomeAdapter.appendItems(r.rows!!)
                            tvAmount.text = otherIncomeAdapter.amount.toString()
                            Toast.makeText(this@FmAccountIncomingActivity, "数据已加载", Toast.LENGTH_SHORT).show()
                        }
                    }
                },
                AccountIgnoreErrorListener))
    }

    /**
     * Called by the user and date filters after they change; it chooses the loader by tabIndex in
     * the same way as loadData.
     */
    private fun toQuery() {
        when (tabIndex) {
            0 -> loadData0()
            1 -> loadData1()
        }
    }
}
