/*
 * Shows a read-only detail screen for one ware-in record whose id comes from the "id" intent
 * extra. onCreate sets up the layout, the back button and a two-column picture grid, then calls
 * loadData. loadData posts a request for that id and fills the text views from the response inside
 * the success listener. Failed or empty results show an alert instead. Tapping a picture opens a
 * full-screen preview.
 */
package com.albevel.ia.fm.ui.manage

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.android.volley.Response
import com.albevel.ia.R
import com.albevel.ia.app.Api
import com.albevel.ia.app.Root
import com.albevel.ia.comp.adapter.ImgAdapter
import com.albevel.ia.comp.image.ImagePreviewActivity
import com.albevel.ia.data.api.BeanResult
import com.albevel.ia.fm.ui.record.vo.OutcomeWareIn
import com.albevel.ia.http.GsonResultPost

class FmAccountWareInActivity : AppCompatActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_fm_outcome_ware_in_info)

        findViewById<View>(R.id.iv_back).setOnClickListener(this)
        val rv = findViewById<RecyclerView>(R.id.rv_pic)
        // The layout manager is set here so the adapter assigned later in loadData can render
        // without further setup.
        rv.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)

        // Without an id extra no request is sent, and the views keep their layout defaults.
        intent.getStringExtra("id")?.let { loadData(it) }
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.iv_back -> {
                finish()
            }
        }
    }

    private fun loadData(id: String) {
        // Network failures go to Api.error, while the success listener must still check the result
        // code itself.
        Root.http(GsonResultPost("/fm/ware/in/get/$id",
            OutcomeWareIn::class.java,
                Response.Listener { result: BeanResult<OutcomeWareIn> ->
                    if (result.code < 0 || result.data == null) {
                        // A negative code or a null payload counts as failure: the server message
                        // is shown, or a fixed fallback text when msg is null.
                        Api.alert(this, result.msg ?: "无法获取数据")
                        return@Listener
                    }
                    // This is non-null because the null case returned above.
                    val data = result.data!!

                    val tvDate1 = findViewById<TextView>(R.id.tv_date1)
                    tvDate1.text = data.ctime
                    val tvDate2 = findViewById<TextView>(R.id.tv_date2)
                    tvDate2.text = data.time
                    val tvDate3 = findViewById<TextView>(R.id.tv_date3)
                    tvDate3.text = data.payTime
                    val tvUser = findViewById<TextView>(R.id.tv_user)
                    tvUser.text = data.cuser
                    val tvType = findViewById<TextView>(R.id.tv_type)
                    tvType.text = data.typeString
                    val tvName = findViewById<TextView>(R.id.tv_name)
                    tvName.text = data.name
                    val tvPrice = findViewById<TextView>(R.id.tv_price)
                    tvPrice.text = data.price.toString()
                    val tvNum = findViewById<TextView>(R.id.tv_num)
                    // Quantity and unit are joined with no separator, so num 5 and mu "kg" give
                    // "5kg".
                    tvNum.text = "${data.num}${data.mu}"
                    val tvAmount = findViewById<TextView>(R.id.tv_amount)
                    tvAmount.text = data.amount.toString()
                    val tvPayType = findViewById<TextView>(R.id.tv_payType)
                    tvPayType.text = data.payTypeString
                    val tvMemo = findViewById<TextView>(R.id.tv_memo)
                    tvMemo.text = data.memo

                    // When payType is "0", the row holding tv_date2 is hidden, though its text was
                    // still set above.
                    if (data.payType == "0") {
                        findViewById<LinearLayout>(R.id.ll_date2).visibility = View.GONE
                    }

                    // The picture section is shown only for a non-null, non-empty list. Otherwise
                    // ll_pic keeps its layout visibility, and tapping an entry without a uri does
                    // nothing.
                    data.pices?.let {
                        if (it.isNotEmpty()) {
                            val rv = findViewById<RecyclerView>(R.id.rv_pic)
                            val options = ImgAdapter.Options()
                            options.hideTitle = true
                            val adapter = ImgAdapter(this, options, it) { v ->
                                v.uri?.let { link ->
                                    startActivity(ImagePreviewActivity.createIntent(this, link))
                                }
                            }
                            rv.adapter = adapter

                            findViewById<LinearLayout>(R.id.ll_pic).visibility = View.VISIBLE
                        }
                    }
                },
                Response.ErrorListener { Api.error(this) })
        )
    }
}
