/*
 * Lists sign records fetched from /fm/sign/page, filtered by a date range and a user. The date and
 * user pickers write into qBegin, qEnd and qUser, and each change calls toQuery, which posts the
 * current filters and replaces the adapter's items with the result. onCreate sets the starting
 * filters to today's date and the logged-in user, and onStart runs the first query once. Row
 * events from the adapter either open a detail screen or preview the row's picture.
 */
package com.albevel.ia.fm.ui.manage

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Response
import com.albevel.ia.R
import com.albevel.ia.app.Api
import com.albevel.ia.app.Root
import com.albevel.ia.comp.adapter.RecyclerLinearLayoutManager
import com.albevel.ia.comp.image.ImagePreviewActivity
import com.albevel.ia.comp.ui.DateChosenView
import com.albevel.ia.comp.ui.UserChosenView
import com.albevel.ia.data.model.FmSign
import com.albevel.ia.data.model.User
import com.albevel.ia.fm.ui.manage.adapter.SignRecyclerViewAdapter
import com.albevel.ia.http.GsonListPost

import java.text.SimpleDateFormat
import java.util.Date

import org.json.JSONObject

class FmSignActivity : AppCompatActivity(), View.OnClickListener {

    private lateinit var tvDate: TextView
    private lateinit var tvUser: TextView
    private lateinit var rvData: RecyclerView
    private lateinit var adapter: SignRecyclerViewAdapter
    private lateinit var dcDate: DateChosenView
    private lateinit var ucUser: UserChosenView

    /**
     * Query filters: a null value means the matching parameter is left out of the request.
     */
    private var qBegin: String? = null
    private var qEnd: String? = null
    private var qUser: User? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fm_sign)
        findViewById<View>(R.id.iv_back).setOnClickListener(this)

        tvDate = findViewById(R.id.tv_date)
        tvUser = findViewById(R.id.tv_user)
        tvDate.setOnClickListener(this)
        tvUser.setOnClickListener(this)

        dcDate = findViewById(R.id.dc_date)
        // The picker hands back begin, end and a display label, and the list is queried again
        // right away.
        dcDate.setOnListener { begin, end, showStr ->
            this@FmSignActivity.qBegin = begin
            this@FmSignActivity.qEnd = end
            tvDate.text = showStr
            toQuery()
        }

        ucUser = findViewById(R.id.uc_user)
        ucUser.init(false, "所有人")
        ucUser.setOnListener {
            qUser = it
            // A null selection clears the user filter, so toQuery then omits the user parameter.
            tvUser.text = if (it == null) "所有人" else it.name!!
            toQuery()
        }

        rvData = findViewById(R.id.rv_data)
        rvData.layoutManager = RecyclerLinearLayoutManager(this)
        adapter = SignRecyclerViewAdapter(this)
        // Event 0 opens the detail screen with the record as the "data" extra. Event 1 previews
        // the picture only when pic is set, and any other id is ignored.
        adapter.listener = { id: Int, data: FmSign ->
            when (id) {
                0 -> startActivity(Intent(this, FmSignDetailActivity::class.java).apply { putExtra("data", data) })
                1 -> if (data.pic != null) {
                    startActivity(ImagePreviewActivity.createIntent(this, data.pic!!))
                }
            }
        }
        rvData.adapter = adapter

        // Only begin is set, to today as yyyy-MM-dd in the default time zone, and qEnd stays null,
        // so the first request sends no end.
        this.qBegin = SimpleDateFormat("yyyy-MM-dd").format(Date())
        tvDate.text = this.qBegin

        this.qUser = Root.user
        // Root.user is asserted non-null here.
        tvUser.text = this.qUser!!.name
    }

    /**
     * The flag makes only the first onStart query, so returning from another activity does not
     * reload the list.
     */
    private var hasNotQuery = true
    override fun onStart() {
        super.onStart()
        if (hasNotQuery) {
            hasNotQuery = false
            toQuery()
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_back -> finish()
            R.id.tv_date -> choseDate()
            R.id.tv_user -> choseUser()
        }
    }

    private fun choseDate() {
        dcDate.visibility = View.VISIBLE
    }

    private fun choseUser() {
        // The current user id, or null for all users, is passed so the picker can show the
        // existing choice.
        ucUser.show(qUser?.id)
    }

    /**
     * The loading indicator is shown before the post and hidden in the success listener.
     */
    private fun toQuery() {
        Api.showLoading(this)
        val params = JSONObject()
        if (qBegin != null) params.put("begin", qBegin)
        if (qEnd != null) params.put("end", qEnd)
        if (qUser != null) params.put("user", qUser!!.id)
        Root.http(GsonListPost("/fm/sign/page", FmSign::class.java, params, Response.Listener { result ->
            Api.hideLoading()
            // A negative code or missing data counts as a failure, showing the server message or a
            // fallback text. Otherwise the whole list is replaced, not appended to.
            if (result.code < 0 || result.data == null) {
                Api.alert(this, result.msg ?: "查询出错")
            } else {
                adapter.resetItems(result.data!!)
            }
        }, Response.ErrorListener {
            Api.error(this)
        }))
    }
}
