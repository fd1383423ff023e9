/*
 * Screen for entering one "other income" record (item, amount, customer, contact, handler, payment
 * method and pay time) and posting it to the server. onCreate binds the views, wires the handler
 * picker into `user`, and fills the payment spinner, which also toggles the date/time row.
 * validate() checks the form field by field. save() relies on those checks passing: it turns the
 * form into the reused `vo` and sends it with Root.http, closing with RESULT_OK only when the
 * server reports success.
 */
package com.albevel.ia.fm.ui.record

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.android.volley.Response
import com.albevel.ia.R
import com.albevel.ia.app.Api
import com.albevel.ia.app.Root
import com.albevel.ia.comp.ui.UserChosenView
import com.albevel.ia.data.api.StringResult
import com.albevel.ia.data.model.User
import com.albevel.ia.fm.ui.record.vo.IncomeOther
import com.albevel.ia.http.PojoPost

import java.text.SimpleDateFormat

/**
 * 其它收入
 */
class FmIncomeOtherActivity : BaseRecord() {
    private lateinit var etThing: EditText
    private lateinit var etPrice: EditText
    private lateinit var etCustomer: EditText
    private lateinit var etConcat: EditText
    private lateinit var tvDate1: TextView
    private lateinit var tvTime1: TextView
    private lateinit var payType: Spinner
    private lateinit var llDate1: LinearLayout
    /**
     * Set to true once any payment option other than the first is picked; picking the first again
     * does not reset it.
     */
    private var hasPayed = false //是否到账收款
    private lateinit var ucUser: UserChosenView
    private lateinit var tvUser: TextView
    /**
     * Handler chosen through ucUser; stays null until a choice is made, and validate() rejects a
     * null value.
     */
    private var user: User? = null

    override fun getLayoutResourceId(): Int {
        return R.layout.activity_fm_income_other
    }

    override fun getArray(): Int {
        return R.array.payType_income_array_values
    }

    /**
     * Reused across save attempts, so every field is overwritten each time save() runs.
     */
    var vo = IncomeOther()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //事项
        etThing = findViewById(R.id.et_thing)
        //金额
        etPrice = findViewById(R.id.et_price)
        //客户
        etCustomer = findViewById(R.id.et_customer)
        //联系方式
        etConcat = findViewById(R.id.et_concat)
        //日期
        tvDate1 = findViewById(R.id.tv_date1)
        //时间
        tvTime1 = findViewById(R.id.tv_time1)
        //结算方式
        payType = findViewById(R.id.sp_payType)
        //经办人弹框
        ucUser = findViewById(R.id.uc_user)
        //经办人
        tvUser = findViewById(R.id.paying_user)
        //时间布局
        llDate1 = findViewById(R.id.ll_date1)
        tvUser.setOnClickListener(this)
        ucUser.init(false, "取消")
        // Stores the picked handler and shows its name, or placeholder text when the picker
        // returns null.
        ucUser.setOnListener { user ->
            this.user = user
            tvUser.text = if (user == null) "待选择" else user.name!!
        }
        // Create an ArrayAdapter
        val adapter = ArrayAdapter.createFromResource(this, getArray(), android.R.layout.simple_spinner_item)
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // Apply the adapter to the spinner
        payType.adapter = adapter
        payType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                // Index 0 hides the date/time row and any other index shows it, so choosing the
                // second entry makes the pay time visible.
                if (position == 0) {
                    llDate1.visibility = View.GONE
                } else {
                    hasPayed = true
                    llDate1.visibility = View.VISIBLE
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

    }

    private fun choseUser() {
        // Passes the current handler's id, or null if none is chosen yet.
        ucUser.show(user?.id)
    }


    override fun onClick(v: View?) {
        super.onClick(v)
        if (v?.id == R.id.paying_user) {
            choseUser()
        }
    }

    /**
     * Checks run in a fixed order (item, handler, amount, customer, contact); the first failure
     * alerts and returns false, so only one message is shown at a time.
     */
    override fun validate(): Boolean {
        if (etThing.text.trim().isEmpty()) {
            Api.alert(this, "请输入事项")
            return false
        }
        if (user == null) {
            Api.alert(this, "请选择经办人")
            return false
        }
        // The trimmed amount must parse as a number: "12.5" passes, while "abc" or an empty field
        // fails.
        if (etPrice.text.trim().toString().toFloatOrNull() == null) {
            Api.alert(this, "请输入收入金额")
            return false
        }


        if (etCustomer.text.trim().isEmpty()) {
            Api.alert(this, "请输入客户名")
            return false
        }
        if (etConcat.text.trim().isEmpty()) {
            Api.alert(this, "请输入联系方式")
            return false
        }
        return true
    }

    override fun save() {
        // 验证时间是否正确
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")
        try {
            // The date and time text are parsed together, reformatted and given ":00" seconds, so
            // a time shown as 9:05 is sent as 09:05:00.
            vo.payTime = StringBuilder().append(dateFormat.format(dateFormat.parse("${tvDate1.text} ${tvTime1.text}")!!)).append(":00").toString()
        } catch (e: Exception) {
            // Unparseable text marks the time field and stops before anything is sent.
            tvTime1.error = "请选择有效时间"
            return
        }

        vo.content = etThing.text.toString()
        vo.amount = etPrice.text.toString().toFloat()
        vo.customer = etCustomer.text.toString()
        vo.contact = etConcat.text.toString()
        // The !! relies on validate() having already rejected a null handler.
        vo.user = user!!.id
        // 结算方式的值
        vo.payType = resources.getStringArray(R.array.payType_income_array_keys)[payType.selectedItemPosition]
        vo.farm = Root.user.org;
        // 构建请求参数
        val post =
            PojoPost("/fm/income/other/save", StringResult::class.java, vo, Response.Listener { result ->
                Api.hideLoading()
                // A negative code means failure; the server's message is shown, or a fixed
                // fallback when it is null.
                if (result.code < 0) {
                    Toast.makeText(this, result.msg ?: "保存失败", Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this, "添加成功", Toast.LENGTH_LONG).show()
                    // Reports success to the launching screen before closing.
                    setResult(RESULT_OK)
                    finish()
                }
            }, Response.ErrorListener { e ->
                Toast.makeText(this@FmIncomeOtherActivity, "保存失败", Toast.LENGTH_LONG).show()
                Api.hideLoading()
            })
        // 请求
        Root.http(post)
    }
}
