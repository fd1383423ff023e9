/*
 * Records the purchase of a ware and posts it to the stock-in endpoint. This class overrides
 * BaseRecord's hooks for the layout, the pay-type array, clicks, validation and saving. The
 * handler is chosen with UserChosenView, and the amount follows price times quantity as either
 * field is edited. save maps the spinner positions onto key arrays before posting the
 * OutcomeWareIn object.
 */
package com.albevel.ia.fm.ui.record

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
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
import com.albevel.ia.fm.ui.record.vo.OutcomeWareIn
import com.albevel.ia.http.PojoPost

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 采购支出（入库） */
class FmOutcomeWareInActivity : BaseRecord() {
    /**
     * Reused on each save, and every field it sends is overwritten before the post.
     */
    var vo: OutcomeWareIn = OutcomeWareIn()
    /**
     * The handler chosen in ucUser; it is null until one is chosen or when the chooser reports
     * none.
     */
    private var user: User? = null
    private lateinit var tvUser: TextView
    private lateinit var ucUser: UserChosenView
    private lateinit var spType: Spinner
    private lateinit var etName: EditText
    private lateinit var etMu: EditText
    private lateinit var etPrice: EditText
    private lateinit var etNum: EditText
    private lateinit var etAmount: TextView
    private lateinit var etMemo: EditText
    private lateinit var tvDate1: TextView
    private lateinit var tvTime1: TextView
    private lateinit var llDate1: LinearLayout
    private lateinit var payType: Spinner

    override fun getArray(): Int {
        return R.array.payType_outcome_array_values
    }

    override fun getLayoutResourceId(): Int {
        return R.layout.activity_fm_outcome_ware_in
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tvUser = findViewById(R.id.tv_user)
        tvUser.setOnClickListener(this)
        ucUser = findViewById(R.id.uc_user)
        ucUser.init(false, "取消")
        ucUser.setOnListener { user ->
            this.user = user
            // A null choice resets the label, and a chosen user must have a non-null name or the
            // !! throws.
            tvUser.text = if (user == null) "待选择" else user.name!!
        }
        spType = findViewById(R.id.sp_type)
        // Shows labels from wareType_array_values. save maps the selected position into
        // wareType_array_keys, so both arrays must keep the same order and length.
        ArrayAdapter.createFromResource(this, R.array.wareType_array_values, android.R.layout.simple_spinner_item)
            .also { adapter -> adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                spType.adapter = adapter
            }
        etName = findViewById(R.id.et_name)
        etMu = findViewById(R.id.et_mu)
        etPrice = findViewById(R.id.et_price)
        etNum = findViewById(R.id.et_num)
        etAmount = findViewById(R.id.et_amount)
        etMemo = findViewById(R.id.et_memo)
        tvDate1 = findViewById(R.id.tv_date1)
        tvTime1 = findViewById(R.id.tv_time1)
        llDate1 = findViewById(R.id.ll_date1)
        payType = findViewById(R.id.sp_payType)
        // The date row is hidden for the first payment type (待支付)
        payType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                llDate1.visibility = if (position == 0) View.GONE else View.VISIBLE
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // Amount is recomputed as price * num whenever either field changes
        val watcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                val price = etPrice.text.toString().toFloatOrNull()
                val num = etNum.text.toString().toFloatOrNull()
                // Locale.ROOT keeps a dot as the decimal mark so that save can parse the value
                // back. For example, price 2.5 and num 3 show 7.50, and an unparsable field shows
                // 0.
                etAmount.text = if (price != null && num != null) "%.2f".format(Locale.ROOT, price * num) else "0"
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        }
        etPrice.addTextChangedListener(watcher)
        etNum.addTextChangedListener(watcher)
        // Set before any edit so that save reads 0 rather than an empty field.
        etAmount.text = "0"
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        when(v?.id){
            // Opens the chooser with the current handler's id, or with null if none is chosen.
            R.id.tv_user -> ucUser.show(user?.id)
        }
    }

    /**
     * Checks in order and stops with an alert at the first failure: the handler, the trimmed name,
     * the trimmed unit, then price and quantity parsing as numbers.
     */
    override fun validate(): Boolean {
        if (null == user) {
            Api.alert(this, "请选择经办人")
            return false
        }
        if (etName.text.trim().isEmpty()) {
            Api.alert(this, "请输入物品名称")
            return false
        }
        if (etMu.text.trim().isEmpty()) {
            Api.alert(this, "请输入计量单位")
            return false
        }
        if (etPrice.text.toString().toFloatOrNull() == null) {
            Api.alert(this, "请输入单价")
            return false
        }
        if (etNum.text.toString().toFloatOrNull() == null) {
            Api.alert(this, "请输入数量")
            return false
        }
        return true
    }

    override fun save() {
        // Parsing and reformatting normalises the entered values. For example, a time of 9:05
        // comes back as 09:05, and :00 is then added for seconds.
        val ft = SimpleDateFormat("yyyy-MM-dd HH:mm")
        try {
            vo.payTime = ft.format(ft.parse("${tvDate1.text} ${tvTime1.text}")!!) + ":00"
        } catch (e: Exception) {
            // An unparsable date or time marks the time field and stops the save.
            tvTime1.error = "请选择有效时间"
            return
        }
        // The record time is always today's date, separate from payTime.
        vo.time = SimpleDateFormat("yyyy-MM-dd").format(Date())
        vo.type = resources.getStringArray(R.array.wareType_array_keys)[spType.selectedItemPosition]
        vo.name = etName.text.toString().trim()
        vo.mu = etMu.text.toString().trim()
        vo.price = etPrice.text.toString().toFloat()
        vo.num = etNum.text.toString().toDouble()
        // The amount is read from the displayed text, so it is the two-decimal value shown rather
        // than a fresh price * num.
        vo.amount = etAmount.text.toString().toFloat()
        vo.memo = etMemo.text.toString()
        vo.pUser = user!!.id
        // As with type, the position indexes a key array that must line up with the values array
        // returned by getArray.
        vo.payType = resources.getStringArray(R.array.payType_outcome_array_keys)[payType.selectedItemPosition]
        vo.farm = Root.user.org
        Root.http(
            PojoPost(
                "/fm/ware/in/save", StringResult::class.java, vo,
                { result ->
                    Api.hideLoading()
                    // A negative code keeps the form open with the server message. Any other code
                    // returns RESULT_OK and closes the screen.
                    if (result.code < 0) {
                        Toast.makeText(this, result.msg ?: "保存失败", Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(this, "添加成功", Toast.LENGTH_LONG).show()
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                },
                {
                    Toast.makeText(this, "保存失败", Toast.LENGTH_LONG).show()
                    Api.hideLoading()
                },
            )
        )
    }
}
