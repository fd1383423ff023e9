/*
 * Lets the user create a new Ware for the farm and type code passed in the launching intent, then
 * posts it to the server. onCreate binds the views and spinner adapters, then calls init, which
 * fills the category and unit spinners for the type code. A tap on save runs doSave, which checks
 * each field in turn, builds a Ware and sends it through Root.http. On success the screen returns
 * RESULT_OK and closes; on failure it stays open so the user can try again.
 */
package com.albevel.ia.fm.ui.manage

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Response
import com.android.volley.VolleyError
import com.albevel.ia.R
import com.albevel.ia.app.Api
import com.albevel.ia.app.Root
import com.albevel.ia.comp.adapter.CodeAdapter
import com.albevel.ia.comp.adapter.CodeInMemoAdapter
import com.albevel.ia.data.api.StringResult
import com.albevel.ia.data.api.Vt
import com.albevel.ia.fm.ui.manage.vo.Ware
import com.albevel.ia.http.PojoPost
import com.albevel.ia.util.KeyboardUtils

class FmWareActivity : AppCompatActivity(), View.OnClickListener {

    private var farmId: String? = null
    private var type: String? = null
    private lateinit var tvType: TextView
    private lateinit var spCategory: Spinner
    private lateinit var spMu: Spinner
    private lateinit var etName: EditText

    private lateinit var muAdapter: CodeInMemoAdapter
    private lateinit var categoryAdapter: CodeAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_fm_ware)

        // Either extra may be missing. doSave catches a missing farm, and a type outside the
        // handled codes makes init do nothing.
        farmId = intent.getStringExtra("farm")
        type = intent.getStringExtra("type")

        // A tap on empty screen area reaches onClick with the content view id, which hides the
        // soft keyboard.
        window.decorView.findViewById<View>(android.R.id.content).setOnClickListener(this)
        findViewById<View>(R.id.iv_back).setOnClickListener(this)

        tvType = findViewById(R.id.tv_type)
        spCategory = findViewById(R.id.sp_category)
        spMu = findViewById(R.id.sp_mu)
        etName = findViewById(R.id.et_name)

        // Both adapters start with empty type codes. init points them at real codes afterwards, so
        // it must run after they are created and attached.
        categoryAdapter = CodeAdapter(this, "")
        spCategory.adapter = categoryAdapter
        muAdapter = CodeInMemoAdapter(this, "", "")
        spMu.adapter = muAdapter

        findViewById<View>(R.id.btn_save).setOnClickListener(this)

        init()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            android.R.id.content -> KeyboardUtils.hideKeyboard(v)
            R.id.iv_back -> finish()
            R.id.btn_save -> doSave()
        }
    }

    /**
     * Each branch sets the heading, points the category adapter at one type code and the unit
     * adapter at a type code plus a sub-code. For example, type "02" gives category "1006" and
     * unit ("1003", "03"). Type "99" uses a fixed two-entry category list instead of a lookup.
     */
    fun init() {
        when (type) {
            "01" -> {
                tvType.text = "农药物品"
                categoryAdapter.updateType("1005")
                muAdapter.updateTypeAndCode("1003", "02")
            }
            "02" -> {
                tvType.text = "化肥物品"
                categoryAdapter.updateType("1006")
                muAdapter.updateTypeAndCode("1003", "03")
            }
            "03" -> {
                tvType.text = "农机农具"
                categoryAdapter.updateType("1004")
                muAdapter.updateTypeAndCode("1003", "01")
            }
            "04" -> {
                tvType.text = "种苗"
                categoryAdapter.updateType("2000")
                muAdapter.updateTypeAndCode("1003", "07")
            }
            "99" -> {
                tvType.text = "其他物品"
                categoryAdapter.resetItems(arrayListOf(
                    Vt("01", "常用"),
                    Vt("02", "特殊")
                ))
                muAdapter.updateTypeAndCode("1003", "08")
            }
        }
    }

    /**
     * Checks run in order and return at the first failure, so the user sees one alert at a time
     * and no request is sent until all of them pass.
     */
    private fun doSave() {
        if (farmId == null) {
            Api.alert(this, "请指定农场")
            return
        }
        val ware = Ware()
        ware.farm = farmId
        if (farmId == null) {
            Api.alert(this, "请指定农场")
            return
        }

        ware.type = type
        if (ware.type.isNullOrEmpty()) {
            Api.alert(this, "没有指定农资品类，请重试")
            return
        }

        // Each spinner item is a Vt: its value is stored as the code and its text as the display
        // name.
        ware.categoryCode = (spCategory.selectedItem as Vt).value
        ware.categoryName = (spCategory.selectedItem as Vt).text
        if (ware.categoryCode.isNullOrEmpty() || ware.categoryName.isNullOrEmpty()) {
            Api.alert(this, "请选择类别")
            return
        }

        ware.mu = (spMu.selectedItem as Vt).value
        if (ware.mu.isNullOrEmpty()) {
            Api.alert(this, "请选择计量单位")
            return
        }

        if (ware.mu.isNullOrEmpty()) {
            Api.alert(this, "请选择计量单位")
            return
        }

        // The name is taken as typed with no trimming, so text made only of spaces passes the
        // empty check.
        ware.name = etName.text.toString()
        if (ware.name.isNullOrEmpty()) {
            etName.error = "物品名称不能为空"
            Api.alert(this, "物品名称不能为空")
            return
        }

        // POSTs the Ware to /fm/ware/save and reads the reply as a StringResult.
        Root.http(
            PojoPost(
                "/fm/ware/save",
                StringResult::class.java,
                ware,
                object : Response.Listener<StringResult> {
                    override fun onResponse(result: StringResult) {
                        // A negative code means the server refused the save. The server's msg is
                        // shown when present, otherwise a fixed message.
                        if (result.code < 0) {
                            Api.alert(this@FmWareActivity, result.msg ?: "保存失败")
                        } else {
                            // RESULT_OK tells the launching screen that a new item was saved
                            // before this one closes.
                            setResult(Activity.RESULT_OK)
                            finish()
                        }
                    }
                },
                object : Response.ErrorListener {
                    override fun onErrorResponse(error: VolleyError) {
                        // A failed request only shows a toast, and the form keeps its input for a
                        // retry.
                        Toast.makeText(this@FmWareActivity, "保存出错", Toast.LENGTH_LONG).show()
                    }
                }
            )
        )
    }
}
