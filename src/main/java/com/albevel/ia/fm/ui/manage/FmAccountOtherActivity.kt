/*
 * Shows one other-income record read-only. onCreate inflates the layout and wires the back button.
 * Only if the intent has an "id" string extra does loadData fetch that record by id and fill the
 * text views from it. The screen keeps no state of its own: every view is found by id when the
 * response arrives, and a failed request goes to Api.error instead of the result callback.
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
import com.albevel.ia.fm.ui.record.vo.IncomeOther
import com.albevel.ia.http.GsonResultPost

class FmAccountOtherActivity : AppCompatActivity(),View.OnClickListener
{
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fm_income_other_info)

        findViewById<View>(R.id.iv_back).apply {
            setOnClickListener(this@FmAccountOtherActivity)
        }

        intent.getStringExtra("id")?.apply {
            loadData(this)
        }

    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.iv_back ->{
                finish()
            }
        }
    }

    private fun loadData(id:String) {
        Root.http(
            GsonResultPost("/fm/income/other/get/$id", IncomeOther::class.java,
                listener@{ result ->
                    if(result.code < 0 || result.data == null) {
                        // Shown for a negative code or null data; a negative code with data
                        // present still falls through and fills the views.
                        Api.alert(this@FmAccountOtherActivity, result.msg ?: "无法获取数据")
                    }
                    val other = result.data ?: return@listener
                    findViewById<TextView>(R.id.tv_date1).text = other.ctime
                    findViewById<TextView>(R.id.tv_date2).text = other.payTime
                    findViewById<TextView>(R.id.tv_user).text = other.user

                    findViewById<TextView>(R.id.tv_content).text = other.content
                    findViewById<TextView>(R.id.tv_amount).text = other.amount.toString()
                    findViewById<TextView>(R.id.tv_customer).text = other.customer
                    findViewById<TextView>(R.id.tv_contact).text = other.contact
                    findViewById<TextView>(R.id.tv_payType).text = other.payTypeString

                    // A payType of "0" hides the ll_date2 row, and any other value leaves it
                    // visible; payTypeString was already written above either way.
                    if (other.payType == "0"){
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
