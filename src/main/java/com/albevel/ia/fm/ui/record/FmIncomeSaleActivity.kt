/*
 * Records an income sale: onCreate binds the form views, fills the payment-type and grade
 * spinners, and lets the user pick a handler through a chooser dialog. Two text watchers keep a
 * read-only total equal to unit price times quantity as the user types. validate checks the
 * required fields in a fixed order, and save builds an IncomeSale from the form and posts it to
 * the server. On a successful response the screen returns RESULT_OK and closes.
 */
package com.albevel.ia.fm.ui.record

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
import com.android.volley.Response
import com.albevel.ia.R
import com.albevel.ia.app.Api
import com.albevel.ia.app.Root
import com.albevel.ia.comp.adapter.CodeInMemoAdapter
import com.albevel.ia.comp.ui.UserChosenView
import com.albevel.ia.data.api.StringResult
import com.albevel.ia.data.api.Vt
import com.albevel.ia.data.model.User
import com.albevel.ia.fm.ui.record.vo.IncomeSale
import com.albevel.ia.http.PojoPost
import java.text.SimpleDateFormat
import java.util.Locale

class FmIncomeSaleActivity : BaseRecord() {
    var vo = IncomeSale()
    private lateinit var llDate1: LinearLayout
    private lateinit var tvDate1: TextView
    private lateinit var tvTime1: TextView
    private lateinit var etProduct: EditText
    private lateinit var etNum: EditText
    /**
     * Cached parsed quantity and unit price: each watcher updates its own value and multiplies it
     * by the other's cached value, so the two fields can be edited in any order.
     */
    private var amount = 0
    private var price = 0f
    /**
     * Shows the computed total rather than taking input, and save parses it back into the amount
     * that is sent.
     */
    private lateinit var etAmount: TextView
    private lateinit var etPrice: EditText

    private lateinit var etUser: EditText
    private lateinit var contact: EditText

    private lateinit var proGrade: Spinner
    private lateinit var payType: Spinner

    private lateinit var muAdapter: CodeInMemoAdapter
    private lateinit var tvUser: TextView

    private lateinit var spGrade: Spinner
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        etPrice = findViewById(R.id.et_price)
        etNum = findViewById(R.id.number)
        etAmount = findViewById(R.id.et_amount)
        etAmount.text ="0"
        // Has to run after etPrice, etNum and etAmount are bound, because it attaches watchers to
        // those views.
        calculate()

        payType = findViewById(R.id.sp_payType)
        // The first payment type hides the date and time row, and every other position shows it;
        // the row is still read in save either way.
        payType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                if(position==0){
                    llDate1.visibility = View.GONE
                }else{
                    llDate1.visibility = View.VISIBLE
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        llDate1 = findViewById(R.id.ll_date1)
        proGrade = findViewById(R.id.sp_grade)
        tvDate1 = findViewById(R.id.tv_date1)
        tvTime1 = findViewById(R.id.tv_time1)


        etUser = findViewById(R.id.et_user)
        contact = findViewById(R.id.et_concat)

        tvUser = findViewById(R.id.tv_user)
        tvUser.setOnClickListener(this)

        etProduct = findViewById(R.id.et_product)

        ucUser = findViewById(R.id.uc_user) as UserChosenView
        ucUser.init(false,"取消")
        ucUser.setOnListener {
            user = it
            // A null selection puts the placeholder text back, so validate will reject the form
            // until a handler is chosen again.
            tvUser.text = if (null !=it) it.name!! else "待选择"
        }
        val adapter = ArrayAdapter.createFromResource(
            this,
            R.array.payType_income_array_values ,
            android.R.layout.simple_spinner_item
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        payType.adapter = adapter

        // Starts with empty type and code; init then reloads it with the grade list, which fills
        // spGrade.
        muAdapter = CodeInMemoAdapter(this, "", "")
        // Looks up the same spinner id as proGrade, so both fields point to one view.
        spGrade = findViewById(R.id.sp_grade)
        spGrade.adapter =muAdapter
        init()
    }

    fun init() {
        muAdapter.updateTypeAndCode("1003", "09")
    }

    private lateinit var ucUser: UserChosenView  //用户
    private var user: User?=null
    private fun choseUser() {
        ucUser.show(user?.id)
    }
    override fun onClick(v: View?) {
        super.onClick(v)
        when (v?.id) {
            R.id.tv_user -> {
                choseUser()
            }
        }
    }

    private fun calculate() {
        etPrice.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                etAmount.text = "0"
                // Blank text keeps the old cached price, and unparseable text sets it to 0. For
                // example, a price of 2.5 with quantity 4 shows "10.00"; Locale.ROOT keeps a dot
                // decimal so save can parse it back.
                if(s.toString().isNotBlank()){ price = s.toString().toFloatOrNull() ?: 0f}
                if(s.toString().isNotBlank()&&etNum.text.isNotBlank()){
                    etAmount.text = "%.2f".format(Locale.ROOT, price * amount)
                }
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })

        etNum.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                etAmount.text = "0"
                // The quantity is parsed as an integer here, so the total uses whole units even
                // though save reads the field as a Double.
                if(s.toString().isNotBlank()){ amount = s.toString().toInt()}
                if(s.toString().isNotBlank()&&etPrice.text.isNotBlank()){
                    etAmount.text = "%.2f".format(Locale.ROOT, price * amount)
                }
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })
    }



    /**
     * Gives the base class the display labels for payment types; save maps the chosen position to
     * the matching key array.
     */
    override fun getArray(): Int {
        return R.array.payType_income_array_values
    }

    /**
     * 校验
     */
    override fun validate(): Boolean {

        // Checks stop at the first failure, show an alert and return false. The price must parse
        // as a float, while the other fields only need to be non-blank.
        if(null ==user){
            Api.alert(this, "请选择经办人");
            return false;
        }

        if(etProduct.text.trim().isEmpty()){
            Api.alert(this, "请输入产品名")
            return false
        }

        if(etPrice.text.trim().toString().toFloatOrNull() == null){
            Api.alert(this, "请输入单价")
            return false
        }

        if(etNum.text.trim().isEmpty()){
            Api.alert(this, "请输入数量")
            return false
        }

        if(etUser.text.trim().isEmpty()){
            Api.alert(this, "请输入客户名")
            return false
        }

        if(contact.text.trim().isEmpty()){
            Api.alert(this, "请输入联系方式")
            return false
        }

        return true
    }

    override fun save() {
        // Parsing and then formatting again normalizes the joined date and time text; seconds are
        // fixed at ":00".
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")
        try{
            vo.payTime = dateFormat.format(dateFormat.parse(
                tvDate1.text.toString() + " " + tvTime1.text.toString()
            )!!) + ":00"
        }catch (ex:Exception){
            // Any parse failure marks the time view and returns before anything is posted.
            tvTime1.error = "请选择有效时间"
            return
        }

        vo.farm = Root.user.org
        vo.product = etProduct.text.toString()
        // The non-null assertion depends on validate having already rejected a missing handler.
        vo.user = user!!.id
        vo.num = etNum.text.toString().toDouble()
        vo.price = etPrice.text.toString().toFloat()
        // The keys array is indexed by the display position, so both arrays must have the same
        // order and length.
        vo.payType = resources.getStringArray(R.array.payType_income_array_keys)[payType.selectedItemPosition]
        // Reads the rounded two-decimal total that is on screen, not price times quantity
        // recomputed.
        vo.amount = etAmount.text.toString().toFloat()
        vo.contact = contact.text.toString()
        // The grade adapter must hold Vt items, or this cast throws.
        vo.level = (spGrade.selectedItem as Vt).value
        vo.customer = etUser.text.toString()

        Root.http(PojoPost("/fm/income/sale/save",
            StringResult::class.java, vo,
            Response.Listener<StringResult> {
                Api.hideLoading()
                // A negative code means the server refused the record; its message is shown, or a
                // generic failure text if it has none.
                if (it.code < 0) {
                    Toast.makeText(this, it.msg?: "保存失败", Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this, "添加成功", Toast.LENGTH_LONG).show()
                    // The result is set before finish so the calling screen receives RESULT_OK.
                    setResult(RESULT_OK)
                    finish()
                }
            },
            Response.ErrorListener {
                // A network or HTTP error keeps the screen open, so the user can retry.
                Toast.makeText(this, "保存失败", Toast.LENGTH_LONG).show()
                Api.hideLoading()
            }))

    }

    /**
     * Supplies the layout that holds every view id bound in onCreate.
     */
    override fun getLayoutResourceId(): Int {
        return R.layout.activity_fm_income_sale
    }
}
