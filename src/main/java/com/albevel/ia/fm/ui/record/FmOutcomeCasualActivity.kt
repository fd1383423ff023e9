/*
 * Activity form that records a casual payout: the operator picks a handler through a
 * UserChosenView, then enters payee, unit price, day count and work content, while two text
 * watchers keep the amount field equal to price times count. The price and num fields are shared
 * by both watchers, so each field's result depends on the last value parsed from the other.
 * validate() checks the inputs. save() copies the views into the OutcomeCasual vo and posts it to
 * /fm/outcome/casual/save. On a non-negative result code the activity returns RESULT_OK and
 * finishes.
 */
package com.albevel.ia.fm.ui.record

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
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
import com.albevel.ia.fm.ui.record.vo.OutcomeCasual
import com.albevel.ia.http.PojoPost
import java.text.SimpleDateFormat

class FmOutcomeCasualActivity: BaseRecord() {

    private lateinit var etPayName: EditText
    private lateinit var tvDate1: TextView
    private lateinit var tvTime1: TextView
    private lateinit var etAmount: TextView
    private lateinit var payType: Spinner
    private lateinit var etNum: EditText
    private lateinit var etPrice: EditText
    private lateinit var etContent: EditText
    /**
     * These hold the last non-blank value parsed from each field. Clearing a field does not reset
     * them, so the blank checks in the watchers are what force the amount back to 0.
     */
    private var price: Int = 0
    private var num: Int = 0
    var vo: OutcomeCasual = OutcomeCasual()

    private lateinit var tvUser: TextView
    private lateinit var ucUser: UserChosenView
    private var user: User? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tvDate1 = findViewById(R.id.tv_date1)
        tvTime1 = findViewById(R.id.tv_time1)
        etPayName = findViewById(R.id.et_payName)
        etAmount = findViewById(R.id.et_amount)
        etNum = findViewById(R.id.et_num)
        payType = findViewById(R.id.sp_payType)
        etPrice = findViewById(R.id.et_price)
        etContent = findViewById(R.id.et_content)

        etAmount.text = "0"
        tvUser = findViewById(R.id.tv_user)
        tvUser.setOnClickListener(this)
        ucUser = findViewById(R.id.uc_user)
        ucUser.init(false, "取消")
        // The chooser reports null when nothing is chosen, and the label then falls back to the
        // placeholder text.
        ucUser.setOnListener { user ->
            this.user = user
            tvUser.text = if (user == null) "待选择" else user.name!!
        }
        // calculate only registers the watchers, so it has to run after etPrice and etNum are
        // bound above.
        calculate()
    }
    // Amount is recomputed as price * num whenever either field changes
    private fun calculate() {
        etPrice.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Resetting to "0" first means any blank field leaves the amount at 0. For
                // example, price "12" and num "3" give "36", and then clearing num gives "0".
                etAmount.text = "0"
                if (!s.toString().isBlank()) {
                    price = s.toString().toInt()
                }
                if (!s.toString().isBlank() && !etNum.text.isBlank()) {
                    etAmount.text = (price*num).toString()
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int,
                                           after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int,
                                       count: Int) {
            }
        })
        etNum.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                etAmount.text = "0"
                if (!s.toString().isBlank()) {
                    // This mirrors the price watcher, using the stored price with the fresh num.
                    num = s.toString().toInt()
                }
                if (!s.toString().isBlank() && !etPrice.text.isBlank()) {
                    etAmount.text = (price*num).toString()
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int,
                                           after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int,
                                       count: Int) {
            }
        })
    }
    override fun onClick(v: View?) {
        super.onClick(v)
        when(v?.id) {
            R.id.tv_user -> choseUser()
        }
    }
    /**
     * Passes the current handler's id, or null when none has been chosen yet.
     */
    private fun choseUser() = ucUser.show(user?.id)

    /**
     * Checks run in a fixed order, and only the first failing one is alerted before returning
     * false.
     */
    override fun validate():Boolean {
        if (user == null) {
            Api.alert(this, "请选择经办人")
            return false
        }
        if (etPayName.text.trim().isEmpty()) {
            Api.alert(this, "请输入收款方")
            return false
        }
        if (etPrice.text.trim().isEmpty()) {
            Api.alert(this, "请输入单价")
            return false
        }
        if (etNum.text.trim().isEmpty()) {
            Api.alert(this, "请输入支付天数")
            return false
        }
        if (etContent.text.trim().isEmpty()) {
            Api.alert(this, "请输入工作内容")
            return false
        }
        return true
    }
    override fun save() {
        // The date and time labels are joined and reparsed, so only text in yyyy-MM-dd HH:mm form
        // reaches vo, with seconds fixed to ":00". A parse failure marks tvTime1 and returns
        // before any request is built.
        val sf = SimpleDateFormat("yyyy-MM-dd HH:mm")
        try {
            vo.payTime = sf.format(sf.parse("${tvDate1.text} ${tvTime1.text}")!!) + ":00"
        } catch (e:Exception) {
            tvTime1.error = "请选择有效时间"
            return
        }
        vo.payName = etPayName.text.toString()
        // num is sent as a Double, while price and amount are sent as Int.
        vo.num = etNum.text.toString().toDouble()
        vo.price = etPrice.text.toString().toInt()
        // The spinner position indexes the keys array, so payMethod_array from getArray and
        // payMethod_array_keys must list their entries in the same order.
        vo.payType = resources.getStringArray(R.array.payMethod_array_keys)[payType.selectedItemPosition]
        // The amount comes from the displayed text, which is the last value the watchers wrote.
        vo.amount = etAmount.text.toString().toInt()
        vo.farm = Root.user!!.org
        // user is non-null here when validate has passed.
        vo.user = user!!.id
        vo.content = etContent.text.toString()
        Root.http(PojoPost("/fm/outcome/casual/save",
            StringResult::class.java, vo,
            Response.Listener<StringResult> { result ->
                Api.hideLoading()
                // A negative code means the server rejected the record. Its message is shown, or a
                // generic failure text when the message is null.
                if (result.code < 0) {
                    Toast.makeText(this, result.msg?:"保存失败", Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this, "添加成功", Toast.LENGTH_LONG).show()
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }, Response.ErrorListener {
                // On a transport error the form stays open, so the user can retry.
                Toast.makeText(this, "保存失败", Toast.LENGTH_LONG).show()
                Api.hideLoading()
            }))
    }

    override fun getArray(): Int =R.array.payMethod_array

    override fun getLayoutResourceId(): Int {
        return R.layout.activity_fm_outcome_casual
    }
}
