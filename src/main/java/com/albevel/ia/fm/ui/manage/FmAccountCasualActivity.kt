/*
 * Shows one casual outcome record read-only. onCreate inflates the layout and wires the back
 * button. When the launching intent carries an "id" string extra, loadData requests that record by
 * id and copies its fields into the layout's text views. Nothing is stored on the activity, and
 * each view is looked up by id inside the response callback.
 */
package com.albevel.ia.fm.ui.manage

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.albevel.ia.R
import com.albevel.ia.app.Api
import com.albevel.ia.app.Root
import com.albevel.ia.fm.ui.record.vo.OutcomeCasual
import com.albevel.ia.http.GsonResultPost

class FmAccountCasualActivity : AppCompatActivity(),View.OnClickListener
{
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fm_outcome_casual_info)

        findViewById<View>(R.id.iv_back).apply {
            setOnClickListener(this@FmAccountCasualActivity)
        }

        // Without an "id" extra no request is made, and the views keep whatever the layout
        // defines.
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
            GsonResultPost("/fm/outcome/casual/get/$id", OutcomeCasual::class.java,
                listener@{ result ->
                    if(result.code < 0 || result.data == null) {
                        // A negative code with non-null data still shows this alert, and the
                        // fields below are still filled; the fallback text is used when the server
                        // message is null.
                        Api.alert(this@FmAccountCasualActivity, result.msg ?: "无法获取数据")
                    }
                    // Stops here when data is null, so the views are never touched on an empty
                    // result.
                    val casual = result.data ?: return@listener
                    findViewById<TextView>(R.id.tv_date1).text = casual.ctime
                    findViewById<TextView>(R.id.tv_date2).text = casual.payTime
                    findViewById<TextView>(R.id.tv_user).text = casual.user
                    findViewById<TextView>(R.id.tv_payName).text = casual.payName
                    findViewById<TextView>(R.id.tv_num).text = casual.num.toString()
                    findViewById<TextView>(R.id.tv_price).text = casual.price.toString()
                    findViewById<TextView>(R.id.tv_amount).text = casual.amount.toString()
                    findViewById<TextView>(R.id.tv_payType).text = casual.payTypeString
                    findViewById<TextView>(R.id.tv_content).text = casual.content
                },
                { error ->
                    Api.error(this)
                }
            )
        )
    }
}
