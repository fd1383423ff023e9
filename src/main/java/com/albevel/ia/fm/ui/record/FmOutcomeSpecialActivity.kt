/*
 * Gathers one special outcome payment and posts it to the server. onCreate wires the views, and
 * the chooser callback keeps the picked handler in a field. validate checks that field and the
 * text inputs, and save copies everything into the shared vo object and sends it with PojoPost. On
 * a non-negative result code the activity returns RESULT_OK and closes; otherwise it shows a toast
 * and stays open.
 */
package com.albevel.ia.fm.ui.record

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.albevel.ia.R
import com.albevel.ia.app.Api
import com.albevel.ia.app.Root
import com.albevel.ia.comp.ui.UserChosenView
import com.albevel.ia.data.api.StringResult
import com.albevel.ia.data.model.User
import com.albevel.ia.fm.ui.record.vo.OutcomeSpecial
import com.albevel.ia.http.PojoPost

import java.text.SimpleDateFormat

class FmOutcomeSpecialActivity : BaseRecord() {
    /**
     * Request body that save fills and posts; it lives as a field, so a failed attempt leaves the
     * values from that try in place.
     */
    var vo: OutcomeSpecial = OutcomeSpecial()
    /**
     * Null until the chooser reports a user, and null again if the chooser reports none; validate
     * rejects null.
     */
    private var user: User? = null
    private lateinit var tvUser: TextView
    private lateinit var ucUser: UserChosenView
    private lateinit var etContent: EditText
    private lateinit var etAmount: EditText
    private lateinit var etPayName: EditText
    private lateinit var tvDate1: TextView
    private lateinit var tvTime1: TextView
    private lateinit var llDate1: LinearLayout
    private lateinit var payType: Spinner

    /**
     * Payment type resource for the base record; save reads the matching keys array by the same
     * position.
     */
    override fun getArray(): Int {
        return R.array.payType_outcome_array_values
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tvUser = findViewById(R.id.tv_user)
        tvUser.setOnClickListener(this)
        ucUser = findViewById(R.id.uc_user)
        ucUser.init(false, "取消")
        ucUser.setOnListener { user ->  
            this@FmOutcomeSpecialActivity.user = user
            tvUser.text = if (user == null) "待选择" else user.name!!
        }
        llDate1 = findViewById(R.id.ll_date1)
        etContent = findViewById(R.id.et_content)
        etAmount = findViewById(R.id.et_amount)
        etPayName = findViewById(R.id.et_payName)
        tvDate1 = findViewById(R.id.tv_date1)
        tvTime1 = findViewById(R.id.tv_time1)
        payType = findViewById(R.id.sp_payType)
        // The date row is hidden for the first payment type
        payType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                if (position == 0) {
                    llDate1.visibility = View.GONE
                } else {
                    llDate1.visibility = View.VISIBLE
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    override fun getLayoutResourceId(): Int {
        return R.layout.activity_fm_outcome_special
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        when(v?.id){
            R.id.tv_user -> choseUser()
        }
    }

    private fun choseUser() {
        // Passes the current id, or null when nothing is chosen yet, so the chooser knows the
        // present choice.
        ucUser.show(user?.id)
    }

    /**
     * Checks run in order and return at the first failure, so only one alert is raised per call.
     */
    override fun validate(): Boolean {
        if (null == user) {
            Api.alert(this, "请选择经办人")
            return false
        }
        // Payee and content are trimmed first, so input of only spaces counts as empty.
        if (etPayName.text.trim().isEmpty()) {
            Api.alert(this, "请输入收款方姓名")
            return false
        }
        if (etContent.text.trim().isEmpty()) {
            Api.alert(this, "请输入事项")
            return false
        }
        if (etAmount.text.isEmpty()) {
            Api.alert(this, "请输入支付金额")
            return false
        }
        return true
    }

    override fun save() {
        val ft = SimpleDateFormat("yyyy-MM-dd HH:mm")
        try {
            // Parsing and then formatting with the same pattern rewrites the text in one fixed
            // form with two-digit fields, and ":00" adds the seconds; text the pattern can't read
            // puts an error on the time field and returns before anything is sent.
            vo.payTime = ft.format(ft.parse("${tvDate1.text} ${tvTime1.text}")!!) + ":00"
        } catch (e: Exception) {
            tvTime1.error = "请选择有效时间"
            return
        }
        vo.content = etContent.text.toString()
        vo.amount = etAmount.text.toString().toInt()
        vo.user = user!!.id
        vo.name = etPayName.text.toString()
        // The spinner position indexes the keys array, so that array needs an entry for every
        // position the spinner can select.
        vo.payType = resources.getStringArray(R.array.payType_outcome_array_keys)[payType.selectedItemPosition]
        // The farm comes from the logged-in user's org, not from the form.
        vo.farm = Root.user.org
        Root.http(
            PojoPost(
                "/fm/outcome/special/save", StringResult::class.java, vo,
                { result ->
                    Api.hideLoading()
                    // A negative code means the server refused the record; its message is shown
                    // when one is given.
                    if (result.code < 0) {
                        Toast.makeText(this, result.msg ?: "保存失败", Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(this, "添加成功", Toast.LENGTH_LONG).show()
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                },
                {
                    // Request failure path: the form stays open with its input, so the user can
                    // try again.
                    Toast.makeText(this, "保存失败", Toast.LENGTH_LONG).show()
                    Api.hideLoading()
                },
            )
        )
    }
}
