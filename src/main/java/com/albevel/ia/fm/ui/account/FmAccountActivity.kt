/*
 * Shows a farm's account records in five tabs: ware-in, casual outcome, special outcome, sale
 * income and other income. Each tab has its own RecyclerView, AccountAdapter and paging QAccount,
 * and index 0 to 4 means the same tab in tabs, QList, the adapter constructors and every when
 * branch. The date chooser, user chooser and type menu set the shared filters qBegin, qEnd and
 * qUser, and changing a filter or tab calls the matching loadDataN, which posts a fresh query to
 * that tab's page endpoint and replaces the list. Pull-down re-requests all rows loaded so far in
 * one call, and pull-up advances the tab's own QAccount offset and appends the next page. Tapping
 * a row opens a full-screen popup filled from that row.
 */
package com.albevel.ia.fm.ui.account

import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView

import com.albevel.ia.R
import com.albevel.ia.app.Api
import com.albevel.ia.app.Root
import com.albevel.ia.comp.adapter.RecyclerLinearLayoutManager
import com.albevel.ia.comp.ui.DateChosenView
import com.albevel.ia.comp.ui.UserChosenView
import com.albevel.ia.data.model.User
import com.albevel.ia.fm.ui.account.adapter.AccountAdapter
import com.albevel.ia.fm.ui.account.vo.FmAccount
import com.albevel.ia.fm.ui.manage.PopupCloseClickListener
import com.albevel.ia.fm.ui.manage.qo.QAccount
import com.albevel.ia.http.GsonPagePost
import com.scwang.smart.refresh.footer.BallPulseFooter
import com.scwang.smart.refresh.header.BezierRadarHeader
import com.scwang.smart.refresh.layout.api.RefreshLayout

import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.atomic.AtomicReference

/**
 * Serves as the click listener for the header icons, the date and user labels and the five tab
 * strips, and as the listener for the account type PopupMenu, so onClick and onMenuItemClick pass
 * every interaction on to the tab and filter logic below.
 */
class FmAccountActivity : AppCompatActivity(), View.OnClickListener, PopupMenu.OnMenuItemClickListener {

    /**
     * Start and end filters sent with every query. qBegin starts as today's date in yyyy-MM-dd
     * form, and qEnd stays null until the date chooser reports a range.
     */
    private var qBegin: String? = null
    private var qEnd: String? = null
    /**
     * Selected person filter. Null means everyone, and only its id goes into queries.
     */
    private var qUser: User? = null

    /**
     * Header title, set to the chosen menu item's text.
     */
    private lateinit var tvHeadText: TextView

    //查询
    private lateinit var tvDate: TextView
    /**
     * Date chooser panel, revealed when tvDate is tapped. Its listener delivers begin, end and the
     * label shown in tvDate.
     */
    private lateinit var dcDate: DateChosenView

    private lateinit var tvUser: TextView
    /**
     * User picker. choseUser opens it with the current qUser id, or with null when no user is
     * chosen.
     */
    private lateinit var ucUser: UserChosenView

    //account type menu
    private lateinit var accountMenu: PopupMenu

    /**
     * Shows the current tab's total, as returned by its adapter's getAmount after each load,
     * refresh or append.
     */
    private lateinit var tvAmount: TextView

    //RecyclerView
    private lateinit var otherIncomeAdapter: AccountAdapter
    private lateinit var saleIncomeAdapter: AccountAdapter
    private lateinit var casualOutcomeAdapter: AccountAdapter
    private lateinit var specialOutcomeAdapter: AccountAdapter
    private lateinit var wareInOutcomeAdapter: AccountAdapter
    /**
     * switchTab sets the old tab's list GONE and the new tab's list VISIBLE, so normally only the
     * current tab's list is displayed.
     */
    private lateinit var rvOther: RecyclerView
    private lateinit var rvSale: RecyclerView
    private lateinit var rvCasual: RecyclerView
    private lateinit var rvSpecial: RecyclerView
    private lateinit var rvWareIn: RecyclerView

    private lateinit var ivMenu: ImageView

    /**
     * Footers that changeFoot toggles: the outcome footer for the outcome book and the income
     * footer for the income book.
     */
    private lateinit var llIncomeFoot: LinearLayout
    private lateinit var llOutcomeFoot: LinearLayout

    //tab
    private var tabIndex = -1
    /**
     * Tab strips in index order: 0 ware-in, 1 casual, 2 special, 3 sale, 4 other. tabIndex stays
     * -1 until the first switchTab, and switchTab looks the strip up with tabs[tabIndex], so this
     * order must match the when branches.
     */
    private val tabs = ArrayList<LinearLayout>()
    /**
     * Text and icon tint colors for inactive and active tabs. They are read from resources in
     * onCreate before any switchTab call uses them.
     */
    private var unActColor: Int = 0
    private var actColor: Int = 0

    //分页（下拉刷新、上滑加载）
    private lateinit var mySwipeRefreshLayout: RefreshLayout
    /**
     * Per-tab paging state used by the load-more path. loadData and the matching loadDataN set
     * offset back to 0, and each pull-up advances it. Load and refresh requests build fresh
     * QAccount objects instead, so they never change these offsets themselves.
     */
    private val wareInQ = QAccount();
    private val casualQ = QAccount();
    private val specialQ = QAccount();
    private val saleQ = QAccount();
    private val otherQ = QAccount();
    /**
     * The same five queries in tab index order, so loadData can zero every offset in one loop.
     */
    private val QList = ArrayList<QAccount>()

    //弹出详细信息界面
    private lateinit var rootView: View

    /**
     * Binds views and listeners, then builds the five lists and adapters. The order matters
     * because switchTab at the end reads tabIndex, tabs, the colors and the RecyclerViews, and all
     * of them must be set by then.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fm_account)

        tvUser = findViewById(R.id.tv_user)
        tvUser.setOnClickListener(this)
        ucUser = findViewById(R.id.uc_user)
        ucUser.init(false, "所有人");
        tvUser.text = "所有人"
        // The chooser reports either null, meaning everyone, or a User. In both cases the label
        // updates and the current tab reloads with the new filter.
        ucUser.setOnListener {
            qUser = it
            val text = if (it == null) "所有人" else it.name!!
            tvUser.text = text
            toQuery()
        }

        // Content root of the window. It is the parent passed to showAtLocation when a row's
        // detail popup opens.
        rootView = window.decorView.findViewById<View>(android.R.id.content)

        mySwipeRefreshLayout = findViewById<View>(R.id.swiperefresh) as RefreshLayout
        mySwipeRefreshLayout.setRefreshHeader(BezierRadarHeader(this))
        mySwipeRefreshLayout.setRefreshFooter(BallPulseFooter(this))
        // finishRefresh(2000) only schedules the header to close after two seconds, and the
        // request runs independently. When tabIndex is -1, no branch matches and nothing is
        // requested.
        mySwipeRefreshLayout.setOnRefreshListener { refreshLayout ->
            refreshLayout.finishRefresh(2000)
            when (tabIndex) {
                0 -> refreshData0()
                1 -> refreshData1()
                2 -> refreshData2()
                3 -> refreshData3()
                4 -> refreshData4()
            }
        }

        // Requests the next page for the current tab, then schedules the footer to close after two
        // seconds, whenever the response actually arrives.
        mySwipeRefreshLayout.setOnLoadMoreListener {
            when (tabIndex) {
                0 -> loadMoreData0()
                1 -> loadMoreData1()
                2 -> loadMoreData2()
                3 -> loadMoreData3()
                4 -> loadMoreData4()
            }
            mySwipeRefreshLayout.finishLoadMore(2000)
        }

        // Added in the same order as tabs, so QList[i] is the paging query of tab i.
        QList.add(wareInQ)
        QList.add(casualQ)
        QList.add(specialQ)
        QList.add(saleQ)
        QList.add(otherQ)

        this.ivMenu = this.findViewById(R.id.iv_menu)
        this.ivMenu.setOnClickListener(this)
        this.findViewById<View>(R.id.iv_back).setOnClickListener(this)
        //init account type menu
        accountMenu = PopupMenu(this, this.ivMenu)
        accountMenu.setOnMenuItemClickListener(this)
        val accountMenuInflater = accountMenu.getMenuInflater()
        accountMenuInflater.inflate(R.menu.account_type, accountMenu.menu)


        tvDate = this.findViewById(R.id.tv_date)
        tvDate.setOnClickListener(this)

        // Today's date in yyyy-MM-dd form is the initial begin filter.
        this.qBegin = SimpleDateFormat("yyyy-MM-dd").format(Date())
        this.tvDate.text = this.qBegin
        dcDate = this.findViewById(R.id.dc_date)
        // tabIndex is still -1 at this point, so this toQuery matches no branch and sends nothing.
        // The first request comes from switchTab(0) at the end of onCreate.
        toQuery()
        tvHeadText = this.findViewById(R.id.tv_headText)
        // A chosen range replaces both bounds and the label, then requeries only the current tab.
        // The other tabs keep their offsets until switchTab reloads them through loadData.
        dcDate.setOnListener { begin, end, label ->
            this.qBegin = begin
            this.qEnd = end
            this.tvDate.text = label
            toQuery()
        };
        // Sets the same value for today again. qBegin changes only later, when the date listener
        // above fires.
        qBegin = SimpleDateFormat("yyyy-MM-dd").format(Date())
        tvDate.text = qBegin
        llOutcomeFoot = this.findViewById(R.id.ll_outcome_foot)
        llIncomeFoot = this.findViewById(R.id.ll_income_foot)
        tvAmount = this.findViewById(R.id.tv_amount)

        // getColor with a null theme reads plain color resources.
        this.unActColor = this.resources.getColor(R.color.colorUnAct, null)
        this.actColor = this.resources.getColor(R.color.colorAct, null)
        // The order here defines the tab indices that onClick, switchTab and QList rely on.
        tabs.add(
            this.findViewById(R.id.ll_ware_in)
        )
        tabs.add(
            this.findViewById(R.id.ll_casual)
        )
        tabs.add(
            this.findViewById(R.id.ll_special)
        )
        tabs.add(
            this.findViewById(R.id.ll_sale)
        )
        tabs.add(
            this.findViewById(R.id.ll_other)
        )
        // Every tab strip forwards to onClick, which maps its id to a switchTab index.
        for (ll in tabs) {
            ll.setOnClickListener(this)
        }
        this.rvWareIn = this.findViewById(R.id.rv_ware_in)
        this.rvCasual = this.findViewById(R.id.rv_casual)
        this.rvSpecial = this.findViewById(R.id.rv_special)
        this.rvSale = this.findViewById(R.id.rv_sale)
        this.rvOther = this.findViewById(R.id.rv_other)
        // Each list gets its own layout manager and an adapter whose constructor int equals its
        // tab index.
        this.rvWareIn.layoutManager = RecyclerLinearLayoutManager(this)
        this.wareInOutcomeAdapter = AccountAdapter(this, 0)
        // A tap on a ware-in row inflates the ware-in detail layout, fills it from the tapped
        // FmAccount and shows it full screen over rootView.
        wareInOutcomeAdapter.setListener {
            var view_ware_in = layoutInflater.inflate(R.layout.pw_account_ware_in, null)
            val tv_date2: TextView = view_ware_in.findViewById(R.id.tv_date2)//时间
            val et_amount : TextView= view_ware_in.findViewById(R.id.et_amount)//合计金额
            val et_memo :TextView= view_ware_in.findViewById(R.id.et_memo)//摘要
            val et_user :TextView= view_ware_in.findViewById(R.id.tv_user)//经办人
            val et_name :TextView= view_ware_in.findViewById(R.id.et_name)//客户名称
            val et_num :TextView= view_ware_in.findViewById(R.id.et_num)//数量
            val et_payType :TextView= view_ware_in.findViewById(R.id.sp_payType)//       支付方式

            // Ware-in puts oUser in the handler field, while the other tabs use userName.
            tv_date2.setText(it.payTime)
            et_name.setText(it.name)
            et_amount.setText(it.amount.toString())
            et_user.setText(it.oUser)
            et_memo.setText(it.memo)
            // num and mu are joined with no separator, so num 5 with mu "kg" reads "5kg".
            et_num.setText("${it.num}${it.mu}")

            // Only payType "1" shows cash. Any other value, null included, shows transfer. Every
            // detail popup below uses this same rule.
            if (it.payType=="1"){
                et_payType.setText("现金")
            }else{
                et_payType.setText("转账")
            }

            // The popup is held in an AtomicReference because that is the type
            // PopupCloseClickListener takes. The listener is then attached to the layout's
            // iv_close view.
            var popupWindow = AtomicReference<PopupWindow?>(PopupWindow(view_ware_in,WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT))
            // Focusable lets the popup take input focus while it is shown.
            popupWindow.get()!!.isFocusable=true
            val iv_close : View= view_ware_in.findViewById(R.id.iv_close)
            iv_close.setOnClickListener (PopupCloseClickListener(popupWindow))
            //让当前的popupWindow显示在屏幕的中心位置
            popupWindow.get()!!.showAtLocation(rootView, Gravity.CENTER, 0, 0)
        }
        this.rvWareIn.adapter = this.wareInOutcomeAdapter
        this.rvCasual.layoutManager = RecyclerLinearLayoutManager(this)
        this.casualOutcomeAdapter = AccountAdapter(this, 1)

        // The casual outcome detail shows payName, content and userName in its own layout.
        // Otherwise it is built the same way as the ware-in popup.
        casualOutcomeAdapter.setListener {
            var view = layoutInflater.inflate(R.layout.pw_account_casual, null)
            val tv_date1: TextView = view.findViewById(R.id.tv_date1)
            val et_payName: TextView = view.findViewById(R.id.et_payName)//支出项目
            val et_amount : TextView= view.findViewById(R.id.et_amount)//支付金额
            val et_content : TextView= view.findViewById(R.id.et_content)//备注
            val et_user : TextView= view.findViewById(R.id.tv_user)//经办人
            val et_payType : TextView= view.findViewById(R.id.sp_payType)//支付方式

            tv_date1.setText(it.payTime)
            et_payName.setText(it.payName)
            et_amount.setText(it.amount.toString())
            et_user.setText(it.userName)
            et_content.setText(it.content)
            if (it.payType=="1"){
                et_payType.setText("现金")
            }else{
                et_payType.setText("转账")
            }

            var popupWindow = AtomicReference<PopupWindow?>(PopupWindow(view,WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT))
            popupWindow.get()!!.isFocusable=true
            val iv_close : View= view.findViewById(R.id.iv_close)
            iv_close.setOnClickListener (PopupCloseClickListener(popupWindow))
            //让当前的popupWindow显示在屏幕的中心位置
            popupWindow.get()!!.showAtLocation(rootView, Gravity.CENTER, 0, 0)
        }
        this.rvCasual.adapter = this.casualOutcomeAdapter
        this.rvSpecial.layoutManager = RecyclerLinearLayoutManager(this)
        this.specialOutcomeAdapter = AccountAdapter(this, 2)
        // The special outcome detail fills the same fields as the casual one, but inflates
        // pw_account_special.
        specialOutcomeAdapter.setListener {
            var view = layoutInflater.inflate(R.layout.pw_account_special, null)
            val tv_date1: TextView = view.findViewById(R.id.tv_date1)
            val et_user : TextView= view.findViewById(R.id.tv_user)//经办人
            val et_payName : TextView= view.findViewById(R.id.et_payName)//支出项目
            val et_content : TextView= view.findViewById(R.id.et_content)//摘要信息
            val et_amount : TextView= view.findViewById(R.id.et_amount)//支付金额
            val et_payType : TextView= view.findViewById(R.id.sp_payType)//支付方式

            tv_date1.setText(it.payTime)
            et_user.setText(it.userName)
            et_content.setText(it.content)
            et_payName.setText(it.payName)
            et_amount.setText(it.amount.toString())
            if (it.payType=="1"){
                et_payType.setText("现金")
            }else{
                et_payType.setText("转账")
            }

            var popupWindow = AtomicReference<PopupWindow?>(PopupWindow(view,WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT))
            popupWindow.get()!!.isFocusable=true
            val iv_close : View= view.findViewById(R.id.iv_close)
            iv_close.setOnClickListener (PopupCloseClickListener(popupWindow))
            //让当前的popupWindow显示在屏幕的中心位置
            popupWindow.get()!!.showAtLocation(rootView, Gravity.CENTER, 0, 0)
        }
        this.rvSpecial.adapter = this.specialOutcomeAdapter
        this.rvSale.layoutManager = RecyclerLinearLayoutManager(this)
        this.saleIncomeAdapter = AccountAdapter(this, 3)
        // The sale detail adds product, level, price and num, plus the customer and the customer's
        // contact. Price and num are turned into text with toString.
        saleIncomeAdapter.setListener {
            var view = layoutInflater.inflate(R.layout.pw_account_sale, null)
            val tv_date1: TextView = view.findViewById(R.id.tv_date1)
            val et_user : TextView= view.findViewById(R.id.tv_user)//经办人
            val et_product: TextView = view.findViewById(R.id.et_product)
            val sp_grade : TextView= view.findViewById(R.id.sp_grade)//等级
            val et_price : TextView= view.findViewById(R.id.et_price)//单价
            val number : TextView= view.findViewById(R.id.number)//数量
            val et_amount : TextView= view.findViewById(R.id.et_amount)//合计金额
            val et_userN : TextView= view.findViewById(R.id.et_user)//客户名称
            val et_concat : TextView= view.findViewById(R.id.et_concat)//客户联系方式
            val et_payType : TextView= view.findViewById(R.id.sp_payType)//支付方式

            tv_date1.setText(it.payTime)
            et_user.setText(it.userName)
            et_product.setText(it.product)
            et_amount.setText(it.amount.toString())
            et_userN.setText(it.customer)
            et_concat.setText(it.contact)
            et_price.setText(it.price.toString())
            number.setText(it.num.toString())
            sp_grade.setText(it.level)
            if (it.payType=="1"){
                et_payType.setText("现金")
            }else{
                et_payType.setText("转账")
            }

            var popupWindow = AtomicReference<PopupWindow?>(PopupWindow(view,WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT))
            popupWindow.get()!!.isFocusable=true
            val iv_close : View= view.findViewById(R.id.iv_close)
            iv_close.setOnClickListener (PopupCloseClickListener(popupWindow))
            //让当前的popupWindow显示在屏幕的中心位置
            popupWindow.get()!!.showAtLocation(rootView, Gravity.CENTER, 0, 0)
        }
        this.rvSale.adapter = this.saleIncomeAdapter
        this.rvOther.layoutManager = RecyclerLinearLayoutManager(this)
        this.otherIncomeAdapter = AccountAdapter(this, 4)
        // The other income detail fills differently named views: content goes to et_thing,
        // userName to paying_user and amount to et_price.
        otherIncomeAdapter.setListener {
           var view = layoutInflater.inflate(R.layout.pw_account_other, null)
            val tv_date1: TextView = view.findViewById(R.id.tv_date1)
            val et_content:TextView = view.findViewById(R.id.et_thing)
            val et_user:TextView = view.findViewById(R.id.paying_user)
            val et_amount:TextView = view.findViewById(R.id.et_price)
            val et_customer:TextView = view.findViewById(R.id.et_customer)
            val et_contact:TextView = view.findViewById(R.id.et_concat)
            val et_payType : TextView= view.findViewById(R.id.sp_payType)//支付方式

            tv_date1.setText(it.payTime)
            et_content.setText(it.content)
            et_user.setText(it.userName)
            et_amount.setText(it.amount.toString())
            et_customer.setText(it.customer)
            et_contact.setText(it.contact)
            if (it.payType=="1"){
                et_payType.setText("现金")
            }else{
                et_payType.setText("转账")
            }

            var popupWindow = AtomicReference<PopupWindow?>(PopupWindow(view,WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT))
            popupWindow.get()!!.isFocusable=true
            val iv_close : View= view.findViewById(R.id.iv_close)
            iv_close.setOnClickListener (PopupCloseClickListener(popupWindow))
            //让当前的popupWindow显示在屏幕的中心位置
            popupWindow.get()!!.showAtLocation(rootView, Gravity.CENTER, 0, 0)
        }
        this.rvOther.adapter = this.otherIncomeAdapter
        // Selecting tab 0 highlights it, shows rvWareIn and starts the first load. The menu
        // comment below it notes that the first tab is the default.
        switchTab(0);
        //默认选中第一个
    }

    /**
     * Reloads only the current tab with the present filters. Unlike loadData, it leaves the other
     * tabs' offsets alone.
     */
    private fun toQuery() {
        when (this.tabIndex) {
            0 -> loadData0()
            1 -> loadData1()
            2 -> loadData2()
            3 -> loadData3()
            4 -> loadData4()
        }
    }

    /**
     * Routes each clickable view by its id. Ids not listed here are ignored.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.iv_menu -> showType()
            R.id.tv_date -> choseDate()
            R.id.tv_user -> choseUser()
            R.id.ll_ware_in -> switchTab(0)
            R.id.ll_casual -> switchTab(1)
            R.id.ll_special -> switchTab(2)
            R.id.ll_sale -> switchTab(3)
            R.id.ll_other -> switchTab(4)
            R.id.iv_back -> finish()
        }
    }

    /**
     * Opens the user picker with the current user id, or with null when everyone is selected.
     */
    private fun choseUser() {
        ucUser.show(qUser?.id)
    }

    /**
     * Selecting the tab already shown returns at once, so nothing reloads. Otherwise the old tab
     * is dimmed and its list hidden, the new tab is highlighted and its list shown, and loadData
     * resets every offset and loads the first page. For example, moving from 1 to 3 hides
     * rvCasual, shows rvSale and calls loadData3.
     */
    private fun switchTab(index: Int) {
        if (this.tabIndex == index) {
            return;
        }
        // On the first call tabIndex is -1, so there is no old tab to dim.
        if (this.tabIndex != -1) {
            val oldTab = tabs[tabIndex]
            // Recolors only direct TextView children, and ImageViews one level inside a
            // RelativeLayout. Other children keep their look.
            for (child in oldTab.children) {
                if (child is TextView) {
                    child.setTextColor(unActColor)
                } else if (child is RelativeLayout) {
                    for (img in child.children) {
                        if (img is ImageView) {
                            img.drawable.setTint(this.unActColor)
                        }
                    }
                }
            }
            when (this.tabIndex) {
                0 -> this.rvWareIn.visibility = View.GONE
                1 -> this.rvCasual.visibility = View.GONE
                2 -> this.rvSpecial.visibility = View.GONE
                3 -> this.rvSale.visibility = View.GONE
                4 -> this.rvOther.visibility = View.GONE
            }
        }

        this.tabIndex = index
        val newTab = tabs[index]
        for (child in newTab.children) {
            if (child is TextView) {
                child.setTextColor(actColor)
            } else if (child is RelativeLayout) {
                for (img in child.children) {
                    if (img is ImageView) {
                        img.drawable.setTint(actColor)
                    }
                }
            }
        }
        when (tabIndex) {
            0 -> this.rvWareIn.visibility = View.VISIBLE
            1 -> this.rvCasual.visibility = View.VISIBLE
            2 -> this.rvSpecial.visibility = View.VISIBLE
            3 -> this.rvSale.visibility = View.VISIBLE
            4 -> this.rvOther.visibility = View.VISIBLE
        }
        loadData()
    }

    /**
     * Zeroes the offsets of all five paging queries, then loads the current tab's first page. The
     * next pull-up on any tab therefore asks for the page after the first.
     */
    private fun loadData() {
        for (q in QList) {
            q.offset = 0
        }
        when (tabIndex) {
            0 -> loadData0()
            1 -> loadData1()
            2 -> loadData2()
            3 -> loadData3()
            4 -> loadData4()
        }
    }

    /**
     * Only reveals the date chooser. The chosen range arrives later through the listener set in
     * onCreate.
     */
    private fun choseDate() {
        this.dcDate.visibility = View.VISIBLE
    }

    private fun showType() {
        accountMenu.show()
    }

    /**
     * The item's text is compared with the two book names in changeFoot. The header shows that
     * same text whether or not it matches either name.
     */
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        changeFoot(item.toString())
        tvHeadText.text = item.toString()
        return true
    }

    /**
     * The outcome book selects tab 0 and shows the outcome footer, and the income book selects tab
     * 3 and shows the income footer. Any other text changes neither. Because switchTab returns
     * early on the current tab, picking the book that is already shown does not reload it.
     */
    private fun changeFoot(accountType: String) {
        when (accountType) {
            ACCOUNT_OUTCOME -> {
                switchTab(0)
                llIncomeFoot.visibility = View.GONE
                llOutcomeFoot.visibility = View.VISIBLE
            }
            ACCOUNT_INCOME -> {
                switchTab(3)
                llOutcomeFoot.visibility = View.GONE
                llIncomeFoot.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Builds a new QAccount with the set filters and Root.user.org as farm, posts it to the
     * ware-in page endpoint and replaces the list with the result. Begin, end and user are copied
     * only when non-null, so an unset filter keeps the new query's own default. Success hides the
     * loading indicator here, and failures go to AccountHideLoadingErrorListener.
     */
    private fun loadData0() {
        Api.showLoading(this)
        // With offset back at 0, the next loadMoreData0 moves to exactly one limit and asks for
        // the second page.
        wareInQ.offset = 0 // 重新查询，分页从头开始
        val farm = Root.user.org
        val q = QAccount()
        this.qBegin?.let { q.begin = it }
        this.qEnd?.let { q.end = it }
        this.qUser?.let { q.user = it.id }
        q.farm = farm

        Api.showLoading(this)
        Root.http(
            GsonPagePost<FmAccount>(
                "/fm/ware/in/page",
                FmAccount::class.java,
                q,
                {
                    Api.hideLoading()
                    // A negative code marks a failed query and shows the server's msg, or a
                    // generic text when msg is null. Otherwise the rows replace the adapter's
                    // items and the total is shown.
                    if (it.code < 0) {
                        Api.alert(this, it.msg ?: "查询出错")
                    } else {
                        wareInOutcomeAdapter.resetItems(it.rows!!)
                        tvAmount.text = wareInOutcomeAdapter.getAmount().toString()
                    }
                },
                AccountHideLoadingErrorListener
            )
        )
    }

    /**
     * Same first-page load as loadData0, for casual outcome: it posts to its own endpoint and
     * fills casualOutcomeAdapter.
     */
    private fun loadData1() {
        Api.showLoading(this)
        casualQ.offset = 0 // 重新查询，分页从头开始
        val farm = Root.user.org
        val q = QAccount()
        this.qBegin?.let { q.begin = it }
        this.qEnd?.let { q.end = it }
        this.qUser?.let { q.user = it.id }
        q.farm = farm

        Api.showLoading(this)
        Root.http(
            GsonPagePost<FmAccount>(
                "/fm/outcome/casual/page",
                FmAccount::class.java,
                q,
                {
                    Api.hideLoading()
                    if (it.code < 0) {
                        Api.alert(this, it.msg ?: "查询出错")
                    } else {
                        casualOutcomeAdapter.resetItems(it.rows!!)
                        tvAmount.text = casualOutcomeAdapter.getAmount().toString()
                    }
                },
                AccountHideLoadingErrorListener
            )
        )
    }

    /**
     * Same first-page load, for special outcome, filling specialOutcomeAdapter.
     */
    private fun loadData2() {
        Api.showLoading(this)
        specialQ.offset = 0 // 重新查询，分页从头开始
        val farm = Root.user.org
        val q = QAccount()
        this.qBegin?.let { q.begin = it }
        this.qEnd?.let { q.end = it }
        this.qUser?.let { q.user = it.id }
        q.farm = farm

        Api.showLoading(this)
        Root.http(
            GsonPagePost<FmAccount>(
                "/fm/outcome/special/page",
                FmAccount::class.java,
                q,
                {
                    Api.hideLoading()
                    if (it.code < 0) {
                        Api.alert(this, it.msg ?: "查询出错")
                    } else {
                        specialOutcomeAdapter.resetItems(it.rows!!)
                        tvAmount.text = specialOutcomeAdapter.getAmount().toString()
                    }
                },
                AccountHideLoadingErrorListener
            )
        )
    }

    /**
     * Same first-page load, for sale income, filling saleIncomeAdapter.
     */
    private fun loadData3() {
        Api.showLoading(this)
        saleQ.offset = 0 // 重新查询，分页从头开始
        val farm = Root.user.org
        val q = QAccount()
        this.qBegin?.let { q.begin = it }
        this.qEnd?.let { q.end = it }
        this.qUser?.let { q.user = it.id }
        q.farm = farm

        Api.showLoading(this)
        Root.http(
            GsonPagePost<FmAccount>(
                "/fm/income/sale/page",
                FmAccount::class.java,
                q,
                {
                    Api.hideLoading()
                    if (it.code < 0) {
                        Api.alert(this, it.msg ?: "查询出错")
                    } else {
                        saleIncomeAdapter.resetItems(it.rows!!)
                        tvAmount.text = saleIncomeAdapter.getAmount().toString()
                    }
                },
                AccountHideLoadingErrorListener
            )
        )
    }

    /**
     * Same first-page load, for other income, filling otherIncomeAdapter.
     */
    private fun loadData4() {
        Api.showLoading(this)
        otherQ.offset = 0 // 重新查询，分页从头开始
        val farm = Root.user.org
        val q = QAccount()
        this.qBegin?.let { q.begin = it }
        this.qEnd?.let { q.end = it }
        this.qUser?.let { q.user = it.id }
        q.farm = farm

        Api.showLoading(this)
        Root.http(
            GsonPagePost<FmAccount>(
                "/fm/income/other/page",
                FmAccount::class.java,
                q,
                {
                    Api.hideLoading()
                    if (it.code < 0) {
                        Api.alert(this, it.msg ?: "查询出错")
                    } else {
                        otherIncomeAdapter.resetItems(it.rows!!)
                        tvAmount.text = otherIncomeAdapter.getAmount().toString()
                    }
                },
                AccountHideLoadingErrorListener
            )
        )
    }

    /**
     * Reloads, in a single request, every ware-in row that has been paged in, using a fresh query
     * with the current filters. The rows replace the list, so the list keeps its length while
     * showing current data.
     */
    private fun refreshData0() {
        val farm = Root.user.org
        val q = QAccount()
        this.qBegin?.let { q.begin = it }
        this.qEnd?.let { q.end = it }
        this.qUser?.let { q.user = it.id }
        q.farm = farm
        // The limit is widened by the paging offset. For example, if limit were 10 and two pages
        // had been appended, wareInQ.offset is 20 and this request asks for 30 rows.
        q.limit = q.limit + wareInQ.offset

        Root.http(
            GsonPagePost<FmAccount>(
                "/fm/ware/in/page",
                FmAccount::class.java,
                q,
                {
                    // Failure here shows a generic message and ignores it.msg. Success replaces
                    // the list, updates the total and confirms with a toast.
                    if (it.code < 0) {
                        Api.alert(this, "查询出错")
                    } else {
                        wareInOutcomeAdapter.resetItems(it.rows!!)
                        tvAmount.text = wareInOutcomeAdapter.getAmount().toString()
                        Toast.makeText(this, "数据已最新", Toast.LENGTH_SHORT).show()
                    }
                },
                AccountIgnoreErrorListener
            )
        )
    }

    /**
     * Same widened reload for casual outcome, sized by casualQ.offset.
     */
    private fun refreshData1() {
        val farm = Root.user.org
        val q = QAccount()
        this.qBegin?.let { q.begin = it }
        this.qEnd?.let { q.end = it }
        this.qUser?.let { q.user = it.id }
        q.farm = farm
        q.limit = q.limit + casualQ.offset

        Root.http(
            GsonPagePost<FmAccount>(
                "/fm/outcome/casual/page",
                FmAccount::class.java,
                q,
                {
                    if (it.code < 0) {
                        Api.alert(this, "查询出错")
                    } else {
                        casualOutcomeAdapter.resetItems(it.rows!!)
                        tvAmount.text = casualOutcomeAdapter.getAmount().toString()
                        Toast.makeText(this, "数据已最新", Toast.LENGTH_SHORT).show()
                    }
                },
                AccountIgnoreErrorListener
            )
        )
    }

    /**
     * Same widened reload for special outcome, sized by specialQ.offset and passing
     * AccountHideLoadingErrorListener for errors.
     */
    private fun refreshData2() {
        val farm = Root.user.org
        val q = QAccount()
        this.qBegin?.let { q.begin = it }
        this.qEnd?.let { q.end = it }
        this.qUser?.let { q.user = it.id }
        q.farm = farm
        q.limit = q.limit + specialQ.offset

        Root.http(
            GsonPagePost<FmAccount>(
                "/fm/outcome/special/page",
                FmAccount::class.java,
                q,
                {
                    if (it.code < 0) {
                        Api.alert(this, "查询出错")
                    } else {
                        specialOutcomeAdapter.resetItems(it.rows!!)
                        tvAmount.text = specialOutcomeAdapter.getAmount().toString()
                        Toast.makeText(this, "数据已最新", Toast.LENGTH_SHORT).show()
                    }
                },
                AccountHideLoadingErrorListener
            )
        )
    }

    /**
     * Same widened reload for sale income, sized by saleQ.offset and passing
     * AccountHideLoadingErrorListener for errors.
     */
    private fun refreshData3() {
        val farm = Root.user.org
        val q = QAccount()
        this.qBegin?.let { q.begin = it }
        this.qEnd?.let { q.end = it }
        this.qUser?.let { q.user = it.id }
        q.farm = farm
        q.limit = q.limit + saleQ.offset

        Root.http(
            GsonPagePost<FmAccount>(
                "/fm/income/sale/page",
                FmAccount::class.java,
                q,
                {
                    if (it.code < 0) {
                        Api.alert(this, "查询出错")
                    } else {
                        saleIncomeAdapter.resetItems(it.rows!!)
                        tvAmount.text = saleIncomeAdapter.getAmount().toString()
                        Toast.makeText(this, "数据已最新", Toast.LENGTH_SHORT).show()
                    }
                },
                AccountHideLoadingErrorListener
            )
        )
    }

    /**
     * Same widened reload for other income, sized by otherQ.offset and passing
     * AccountHideLoadingErrorListener for errors.
     */
    private fun refreshData4() {
        val farm = Root.user.org
        val q = QAccount()
        this.qBegin?.let { q.begin = it }
        this.qEnd?.let { q.end = it }
        this.qUser?.let { q.user = it.id }
        q.farm = farm
        q.limit = q.limit + otherQ.offset

        Root.http(
            GsonPagePost<FmAccount>(
                "/fm/income/other/page",
                FmAccount::class.java,
                q,
                {
                    if (it.code < 0) {
                        Api.alert(this, "查询出错")
                    } else {
                        otherIncomeAdapter.resetItems(it.rows!!)
                        tvAmount.text = otherIncomeAdapter.getAmount().toString()
                        Toast.makeText(this, "数据已最新", Toast.LENGTH_SHORT).show()
                    }
                },
                AccountHideLoadingErrorListener
            )
        )
    }

    /**
     * Copies the current filters into wareInQ, nulls included, so clearing a filter also clears it
     * from paging. It then advances the offset and posts the query. An empty page shows a
     * no-more-data toast; otherwise the rows are appended and the total is refreshed from the
     * adapter.
     */
    private fun loadMoreData0() {
        val farm = Root.user.org
        wareInQ.begin = this.qBegin
        wareInQ.end = this.qEnd
        wareInQ.user = this.qUser?.id
        wareInQ.farm = farm
        // If limit were 10, successive pulls after a load would request offsets 10, 20, 30, and so
        // on.
        wareInQ.offset = wareInQ.offset + wareInQ.limit

        Root.http(
            GsonPagePost<FmAccount>(
                "/fm/ware/in/page",
                FmAccount::class.java,
                wareInQ,
                {
                    if (it.code < 0) {
                        Api.alert(this, it.msg ?: "查询出错")
                    } else {
                        // On an empty page the offset stays advanced, so each further pull moves
                        // it forward by another limit.
                        if (it.rows!!.size == 0) {
                            Toast.makeText(this, "暂无更多数据", Toast.LENGTH_SHORT).show()
                        } else {
                            wareInOutcomeAdapter.appendItems(it.rows!!)
                            tvAmount.text = wareInOutcomeAdapter.getAmount().toString()
                            Toast.makeText(this, "数据已加载", Toast.LENGTH_SHORT).show()
                        }
                    }
                },
                AccountIgnoreErrorListener
            )
        )
    }

    /**
     * Next page for casual outcome, built from casualQ and appended to casualOutcomeAdapter.
     */
    private fun loadMoreData1() {
        val farm = Root.user.org
        casualQ.begin = this.qBegin
        casualQ.end = this.qEnd
        casualQ.user = this.qUser?.id
        casualQ.farm = farm
        casualQ.offset = casualQ.offset + casualQ.limit

        Root.http(
            GsonPagePost<FmAccount>(
                "/fm/outcome/casual/page",
                FmAccount::class.java,
                casualQ,
                {
                    if (it.code < 0) {
                        Api.alert(this, it.msg ?: "查询出错")
                    } else {
                        if (it.rows!!.size == 0) {
                            Toast.makeText(this, "暂无更多数据", Toast.LENGTH_SHORT).show()
                        } else {
                            casualOutcomeAdapter.appendItems(it.rows!!)
                            tvAmount.text = casualOutcomeAdapter.getAmount().toString()
                            Toast.makeText(this, "数据已加载", Toast.LENGTH_SHORT).show()
                        }
                    }
                },
                AccountIgnoreErrorListener
            )
        )
    }

    /**
     * Next page for special outcome, built from specialQ and appended to specialOutcomeAdapter.
     */
    private fun loadMoreData2() {
        val farm = Root.user.org
        specialQ.begin = this.qBegin
        specialQ.end = this.qEnd
        specialQ.user = this.qUser?.id
        specialQ.farm = farm
        specialQ.offset = specialQ.offset + specialQ.limit

        Root.http(
            GsonPagePost<FmAccount>(
                "/fm/outcome/special/page",
                FmAccount::class.java,
                specialQ,
                {
                    if (it.code < 0) {
                        Api.alert(this, it.msg ?: "查询出错")
                    } else {
                        if (it.rows!!.size == 0) {
                            Toast.makeText(this, "暂无更多数据", Toast.LENGTH_SHORT).show()
                        } else {
                            specialOutcomeAdapter.appendItems(it.rows!!)
                            tvAmount.text = specialOutcomeAdapter.getAmount().toString()
                            Toast.makeText(this, "数据已加载", Toast.LENGTH_SHORT).show()
                        }
                    }
                },
                AccountIgnoreErrorListener
            )
        )
    }

    /**
     * Next page for sale income, built from saleQ and appended to saleIncomeAdapter.
     */
    private fun loadMoreData3() {
        val farm = Root.user.org
        saleQ.begin = this.qBegin
        saleQ.end = this.qEnd
        saleQ.user = this.qUser?.id
        saleQ.farm = farm
        saleQ.offset = saleQ.offset + saleQ.limit

        Root.http(
            GsonPagePost<FmAccount>(
                "/fm/income/sale/page",
                FmAccount::class.java,
                saleQ,
                {
                    if (it.code < 0) {
                        Api.alert(this, it.msg ?: "查询出错")
                    } else {
                        if (it.rows!!.size == 0) {
                            Toast.makeText(this, "暂无更多数据", Toast.LENGTH_SHORT).show()
                        } else {
                            saleIncomeAdapter.appendItems(it.rows!!)
                            tvAmount.text = saleIncomeAdapter.getAmount().toString()
                            Toast.makeText(this, "数据已加载", Toast.LENGTH_SHORT).show()
                        }
                    }
                },
                AccountIgnoreErrorListener
            )
        )
    }

    /**
     * Next page for other income, built from otherQ and appended to otherIncomeAdapter, with the
     * same empty-page toast as the other tabs.
     */
    private fun loadMoreData4() {
        val farm = Root.user.org
        otherQ.begin = this.qBegin
        otherQ.end = this.qEnd
        otherQ.user = this.qUser?.id
        otherQ.farm = farm
        otherQ.offset = otherQ.offset + saleQ.limit

        Root.http(
            GsonPagePost<FmAccount>(
                "/fm/income/other/page",
                FmAccount::class.java,
                otherQ,
                {
                    if (it.code < 0) {
                        Api.alert(this, it.msg ?: "查询出错")
                    } else {
                        if (it.rows!!.size == 0) {
                            Toast.makeText(this, "暂无更多数据", Toast.LENGTH_SHORT).show()
                        } else {
                            otherIncomeAdapter.appendItems(it.rows!!)
                            tvAmount.text = otherIncomeAdapter.getAmount().toString()
                            Toast.makeText(this, "数据已加载", Toast.LENGTH_SHORT).show()
                        }
                    }
                },
                AccountIgnoreErrorListener
            )
        )
    }

    /**
     * Titles that changeFoot matches against the chosen menu item's text. If the titles in
     * R.menu.account_type differ from these, neither book is selected.
     */
    companion object {
        private const val ACCOUNT_OUTCOME = "支出台账"
        private const val ACCOUNT_INCOME = "收入台账"
    }
}
