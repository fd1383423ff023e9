/*
 * Shows the details of one ware, looked up by the id passed in the launching intent, and opens its
 * in/out history screen. onCreate binds the text views and click handlers, then calls loadData.
 * loadData posts to the ware endpoint; on success it keeps the response in data and copies it into
 * the views. toInOut reads that stored data, so the history screen opens only after a successful
 * load.
 */
package com.albevel.ia.fm.ui.manage

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View

import com.android.volley.Response
import com.albevel.ia.R
import com.albevel.ia.app.Api
import com.albevel.ia.app.Root
import com.albevel.ia.fm.ui.manage.vo.Ware
import com.albevel.ia.http.GsonResultPost
import com.albevel.ia.util.KeyboardUtils

class FmWareDetailActivity : androidx.appcompat.app.AppCompatActivity() ,View.OnClickListener{
    /**
     * Null when the intent has no "id" extra; loadData then sends no request and the fields stay
     * empty.
     */
    private var id:String? =null
    private lateinit var tvFarm: android.widget.TextView
    private lateinit var tvType: android.widget.TextView
    private lateinit var tvCategory: android.widget.TextView
    private lateinit var tvMu: android.widget.TextView
    private lateinit var tvName: android.widget.TextView
    private lateinit var tvInventory: android.widget.TextView
    private  var data: Ware? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fm_ware_detail)
        id = intent.getStringExtra("id")
        // Clicks on the root content view reach onClick, which hides the soft keyboard.
        window.decorView.findViewById<View>(android.R.id.content).setOnClickListener(this)

        findViewById<View>(R.id.iv_back).setOnClickListener(this@FmWareDetailActivity)

        tvFarm = findViewById(R.id.tv_farm)
        tvType = findViewById(R.id.tv_type)
        tvCategory = findViewById(R.id.tv_category)
        tvMu = findViewById(R.id.tv_mu)
        tvName = findViewById(R.id.tv_name)
        tvInventory = findViewById(R.id.tv_inventory)

        findViewById<View>(R.id.iv_inout).setOnClickListener(this@FmWareDetailActivity)
        loadData()
    }

    fun loadData() {
        if(id != null){
            val apiUrl = "/fm/ware/get/${id}"
            Root.http(GsonResultPost(apiUrl, Ware::class.java,
                Response.Listener { res ->
                    if (res.code < 0) {
                        // A negative code marks a failed request; the server message is shown when
                        // present, else a fixed fallback.
                        Api.error(this, res.msg?:"无法获取数据信息")
                    } else {
                        // data is assigned only here, and toInOut depends on it being non-null.
                        data = res.data
                        tvFarm.text = data!!.farmName
                        tvType.text = data!!.typeName
                        tvCategory.text = data!!.categoryName
                        tvMu.text = data!!.mu
                        tvName.text = data!!.name
                        // inventory is converted with toString before it is displayed.
                        tvInventory.text = data!!.inventory.toString()
                    }
                },
                Response.ErrorListener {
                    // Network or parse failures show the generic error with no message.
                    Api.error(this)
                }
            )
            )
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            android.R.id.content -> KeyboardUtils.hideKeyboard(v)
            R.id.iv_back -> finish()
            R.id.iv_inout ->{
                toInOut()
            }
        }
    }

    private fun toInOut() {
        // Ignores taps until the details have loaded successfully.
        if (data == null) return
        Log.i("==================", "====================" + data!!.id)
        val it = Intent(this, FmWareHistActivity::class.java)
        // Passes the loaded ware's own id under "ware", not the id string from the intent.
        it.putExtra("ware", data!!.id)
        startActivity(it)
    }
}
