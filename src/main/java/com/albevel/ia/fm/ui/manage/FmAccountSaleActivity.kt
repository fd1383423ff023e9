/*
 * Shows one sales-income record read-only. onCreate inflates the layout and wires the back button,
 * and an "id" string extra on the intent triggers loadData. loadData requests that sale by id and
 * copies its product, level, quantity, price, amount, customer, contact, dates and payment type
 * into text views. With no "id" extra nothing is fetched. No fields are kept between calls, and
 * views are looked up inside the response callback.
 */
package com.albevel.ia.fm.ui.manage

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.albevel.ia.R
import com.albevel.ia.app.Api
import com.albevel.ia.app.Root
import com.albevel.ia.fm.ui.record.vo.IncomeSale
import com.albevel.ia.http.GsonResultPost

class FmAccountSaleActivity : AppCompatActivity(),View.OnClickListener
{
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fm_income_sale_info)

        findViewById<View>(R.id.iv_back).apply {
            setOnClickListener(this@FmAccountSaleActivity)
        }
        intent.getStringExtra("id")?.apply {
            loadData(this)
        }

    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.iv_back -> finish()
        }
    }

    private fun loadData(id:String) {
        Root.http(
            GsonResultPost("/fm/income/sale/get/$id", IncomeSale::class.java,
                listener@{ result ->
                    if(result.code < 0 || result.data == null) {
                        // The fallback text covers a null server message; a negative code with
                        // non-null data alerts and then still fills the views below.
                        Api.alert(this@FmAccountSaleActivity, result.msg ?: "无法获取数据")
                    }
                    val sale = result.data ?: return@listener
                    findViewById<TextView>(R.id.tv_date1).text = sale.ctime
                    findViewById<TextView>(R.id.tv_date2).text = sale.payTime
                    findViewById<TextView>(R.id.tv_user).text = sale.user
                    findViewById<TextView>(R.id.tv_num).text = sale.num.toString()
                    findViewById<TextView>(R.id.tv_product).text = sale.product
                    findViewById<TextView>(R.id.tv_level).text = sale.level
                    findViewById<TextView>(R.id.tv_price).text = sale.price.toString()
                    findViewById<TextView>(R.id.tv_amount).text = sale.amount.toString()
                    findViewById<TextView>(R.id.tv_customer).text = sale.customer
                    findViewById<TextView>(R.id.tv_contact).text = sale.contact.toString()
                    findViewById<TextView>(R.id.tv_payType).text = sale.payTypeString

                    // Only a payType equal to "0" hides the ll_date2 row. Nothing sets the row
                    // back to visible, and the record is loaded once per onCreate.
                    if (sale.payType == "0"){
                        findViewById<LinearLayout>(R.id.ll_date2).visibility = View.GONE
                    }

                },
                { error ->
                    Api.error(this)
                }
            )
        )
    }
}
