/*
 * Shows one special outcome record read-only. onCreate inflates the layout and wires the back
 * button. When the intent carries an "id" string extra, loadData requests that record by id and
 * fills the name, content, amount, dates, user and payment type views. The activity holds no
 * state: views are found by id when the response arrives, and a request error is handed to
 * Api.error.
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
import com.albevel.ia.fm.ui.record.vo.OutcomeSpecial
import com.albevel.ia.http.GsonResultPost

class FmAccountSpecialActivity : AppCompatActivity(),View.OnClickListener
{
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fm_outcome_special_info)

        findViewById<View>(R.id.iv_back).apply {
            setOnClickListener(this@FmAccountSpecialActivity)
        }
        intent.getStringExtra("id")?.apply {
            loadData(this)
        }

    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.iv_back -> {
                finish()
            }
        }
    }

    private fun loadData(id:String) {
        Root.http(
            GsonResultPost("/fm/outcome/special/get/$id", OutcomeSpecial::class.java,
                listener@{ result ->
                    if(result.code < 0 || result.data == null) {
                        // Raised for a negative code or null data. Only null data stops the view
                        // updates, so a negative code with data still shows the record.
                        Api.alert(this@FmAccountSpecialActivity, result.msg ?: "无法获取数据")
                    }
                    val special = result.data ?: return@listener
                    findViewById<TextView>(R.id.tv_date1).text = special.ctime
                    findViewById<TextView>(R.id.tv_date2).text = special.payTime
                    findViewById<TextView>(R.id.tv_user).text = special.user
                    findViewById<TextView>(R.id.tv_name).text = special.name
                    findViewById<TextView>(R.id.tv_content).text = special.content
                    findViewById<TextView>(R.id.tv_amount).text = special.amount.toString()
                    findViewById<TextView>(R.id.tv_payType).text = special.payTypeString

                    // When payType is "0" the ll_date2 row is hidden, even though tv_date2 was
                    // already set above.
                    if (special.payType == "0"){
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
