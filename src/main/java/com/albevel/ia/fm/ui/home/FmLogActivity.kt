/*
 * Shows a searchable list of the current organisation's work logs and opens the matching detail
 * screen for any entry. Filters are held in qBegin, qEnd, qUser, qLand and the keyword field. The
 * date picker, person picker, land spinner and search button each update their filter and call
 * toQuery, which posts every filter that is set and replaces the whole list with the result.
 * onCreate sets the defaults (today and the logged-in user) before running the first query. Row
 * taps are routed by type and subType to one of several detail activities, each given the entry's
 * rid.
 */
package com.albevel.ia.fm.ui.home

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Response
import com.albevel.ia.R
import com.albevel.ia.app.Api
import com.albevel.ia.app.Root
import com.albevel.ia.comp.adapter.RecyclerLinearLayoutManager
import com.albevel.ia.comp.ui.DateChosenView
import com.albevel.ia.comp.ui.UserChosenView
import com.albevel.ia.data.api.ListResult
import com.albevel.ia.data.model.Land
import com.albevel.ia.data.model.User
import com.albevel.ia.fm.ui.home.adapter.LogRecyclerViewAdapter
import com.albevel.ia.fm.ui.manage.FmAccountCasualActivity
import com.albevel.ia.fm.ui.manage.FmAccountOtherActivity
import com.albevel.ia.fm.ui.manage.FmAccountSaleActivity
import com.albevel.ia.fm.ui.manage.FmAccountSpecialActivity
import com.albevel.ia.fm.ui.manage.FmAccountWareInActivity
import com.albevel.ia.fm.ui.manage.FmFieldInfoActivity
import com.albevel.ia.fm.ui.manage.FmWorkViewActivity
import com.albevel.ia.fm.ui.manage.adapter.LandAdapter
import com.albevel.ia.fm.ui.manage.vo.UserWorkLog
import com.albevel.ia.fm.ui.manage.vo.WorkLog
import com.albevel.ia.http.GsonListPost

import java.text.SimpleDateFormat
import java.util.Date

import org.json.JSONObject

class FmLogActivity : AppCompatActivity(), View.OnClickListener,
    AdapterView.OnItemSelectedListener {
    private lateinit var rvData: RecyclerView
    private lateinit var tvDate: TextView
    private lateinit var tvUser: TextView
    private lateinit var spLand: Spinner
    private lateinit var dcDate: DateChosenView
    private lateinit var etText: EditText
    private lateinit var ucUser: UserChosenView
    private lateinit var adapter: LogRecyclerViewAdapter
    private lateinit var landAdapter: LandAdapter
    /**
     * Date strings from DateChosenView; a null value leaves that key out of the request, and qEnd
     * starts null so the first query sends only a begin date.
     */
    private var qBegin: String? = null
    private var qEnd: String? = null
    /**
     * Null means no person filter; the initial value is the logged-in user.
     */
    private var qUser: User? = null
    /**
     * Null means no land filter; only the spinner callbacks change it.
     */
    private var qLand: Land? = null

    private var hasNotQuery = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fm_log)

        findViewById<View>(R.id.iv_back).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_caption).text = "${Root.user.orgName}-工作日志"

        rvData = findViewById(R.id.rv_data)
        tvDate = findViewById(R.id.tv_date)
        tvUser = findViewById(R.id.tv_user)
        tvDate.setOnClickListener(this)
        tvUser.setOnClickListener(this)
        dcDate = findViewById(R.id.dc_date)
        spLand = findViewById(R.id.sp_land)
        etText = findViewById(R.id.et_text)
        findViewById<Button>(R.id.btn_search).setOnClickListener(this)

        rvData.layoutManager = RecyclerLinearLayoutManager(this)
        adapter = LogRecyclerViewAdapter(this)
        // The "more" action receives the whole UserWorkLog, not a single WorkLog.
        adapter.moreListener = { toUserLog(it) }
        // Types "1" work, "2" field, "3" outcome and "4" income each pick a handler; any other
        // type does nothing. For example, type "3" with subType "2" goes through toOutcome to
        // toCasual.
        adapter.logListener = {
            when (it.type) {
                "1" -> toWork(it)
                "2" -> toField(it)
                "3" -> toOutcome(it)
                "4" -> toIncome(it)
            }
        }
        rvData.adapter = adapter

        landAdapter = LandAdapter(this, "所有地块")
        spLand.adapter = landAdapter
        // Android usually reports an initial selection once the spinner has its items, so this
        // listener can trigger another query soon after onCreate.
        spLand.onItemSelectedListener = this
        dcDate.setOnListener { begin, end, txt ->
            qBegin = begin
            qEnd = end
            // show the chosen date without its year
            tvDate.text = txt?.replace("\\d{4}\\-".toRegex(), "")
            // Every date choice re-runs the query immediately, with no separate confirm step.
            toQuery()
        }
        ucUser = findViewById(R.id.uc_user)
        ucUser.init(false, "所有人")
        ucUser.setOnListener {
            qUser = it
            // A null pick clears the person filter. The !! throws if a chosen user has no name.
            tvUser.text = if (it == null) "所有人" else it.name!!
            toQuery()
        }

        // Today's date in yyyy-MM-dd form becomes the start of the range, with no end date, so the
        // first list covers today onward.
        qBegin = SimpleDateFormat("yyyy-MM-dd").format(Date())
        tvDate.text = qBegin
        qUser = Root.user
        tvUser.text = qUser!!.name

        landAdapter.loadByFarm(Root.user.org!!)

        // The first query uses today, the current user, no land and an empty keyword.
        toQuery()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_back -> finish()
            R.id.tv_date -> choseDate()
            R.id.tv_user -> choseUser()
            R.id.btn_search -> toQuery()
        }
    }

    /**
     * Clearing the selection drops the land filter and queries again.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {
        qLand = null
        toQuery()
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The cast assumes every spinner item is a Land; a different item type would throw here.
        qLand = landAdapter.getItem(position) as Land
        toQuery()
    }

    private fun choseDate() {
        dcDate.visibility = View.VISIBLE
    }

    private fun choseUser() {
        ucUser.show(qUser?.id)
    }

    private fun toQuery() {
        // Each response path calls hideLoading, which closes this loading indicator.
        Api.showLoading(this)
        val obj = JSONObject()
        obj.put("farm", Root.user.org)
        // The keyword is always sent, trimmed, even when it is empty.
        obj.put("keyword", etText.text.trim())
        qBegin?.let { obj.put("begin", it) }
        qEnd?.let { obj.put("end", it) }
        // The person and land filters are sent by id, not as whole objects.
        qUser?.let { obj.put("user", it.id) }
        qLand?.let { obj.put("land", it.id) }
        Root.http(GsonListPost(
            "/fm/work/log/query",
            UserWorkLog::class.java,
            obj,
            Response.Listener<ListResult<UserWorkLog>> {
                Api.hideLoading()
                // A negative code or missing data counts as failure; the server message is shown,
                // or a fixed fallback text when the message is null.
                if (it.code < 0 || it.data == null) {
                    Api.alert(this, it.msg ?: "查询出错")
                } else {
                    // The list is replaced, not appended to, so each query shows only its own
                    // results.
                    adapter.resetItems(it.data!!)
                }
            },
            Response.ErrorListener {
                Api.hideLoading()
                // A network error leaves the previous list on screen.
                Api.alert(this, "网络不稳定，请重试")
            }
        ))
    }

    private fun toUserLog(data: UserWorkLog) {
        val intent = Intent(this, FmLogMoreActivity::class.java)
        // FmLogMoreActivity receives the whole entry under "data", while the other detail screens
        // get only an id.
        intent.putExtra("data", data as Parcelable)
        startActivity(intent)
    }

    private fun toWork(data: WorkLog) {
        val intent = Intent(this, FmWorkViewActivity::class.java)
        // Every detail screen below receives the entry's rid under the key "id".
        intent.putExtra("id", data.rid)
        startActivity(intent)
    }

    private fun toField(data: WorkLog) {
        val intent = Intent(this, FmFieldInfoActivity::class.java)
        intent.putExtra("id", data.rid)
        startActivity(intent)
    }

    private fun toOutcome(data: WorkLog) {
        // Outcome subtypes are "1" ware-in, "2" casual and "3" special; any other subtype opens
        // nothing.
        when (data.subType) {
            "1" -> toWareIn(data)
            "2" -> toCasual(data)
            "3" -> toSpecial(data)
        }
    }

    private fun toIncome(data: WorkLog) {
        // Income subtypes are "1" sale and "2" other; any other value is ignored.
        when (data.subType) {
            "1" -> toSale(data)
            "2" -> toOther(data)
        }
    }

    private fun toSpecial(data: WorkLog) {
        val intent = Intent(this, FmAccountSpecialActivity::class.java)
        intent.putExtra("id", data.rid)
        startActivity(intent)
    }

    private fun toCasual(data: WorkLog) {
        val intent = Intent(this, FmAccountCasualActivity::class.java)
        intent.putExtra("id", data.rid)
        startActivity(intent)
    }

    private fun toWareIn(data: WorkLog) {
        val intent = Intent(this, FmAccountWareInActivity::class.java)
        intent.putExtra("id", data.rid)
        startActivity(intent)
    }

    private fun toOther(data: WorkLog) {
        val intent = Intent(this, FmAccountOtherActivity::class.java)
        intent.putExtra("id", data.rid)
        startActivity(intent)
    }

    private fun toSale(data: WorkLog) {
        val intent = Intent(this, FmAccountSaleActivity::class.java)
        intent.putExtra("id", data.rid)
        startActivity(intent)
    }

}
