/*
 * Shows the work log entries of one user, received in the "data" Parcelable extra, and opens a
 * detail screen for whichever entry is tapped. onCreate sets up the back button and the list
 * layout. Only when the extra is present does it store the extra and call init, which fills the
 * caption and attaches the adapter. The adapter's click callback routes each entry by its type,
 * and for types "3" and "4" also by its subType. Every route passes the entry's rid under the key
 * "id".
 */
package com.albevel.ia.fm.ui.home

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.albevel.ia.R
import com.albevel.ia.comp.adapter.RecyclerLinearLayoutManager
import com.albevel.ia.fm.ui.home.adapter.LogItemRecyclerViewAdapter
import com.albevel.ia.fm.ui.manage.FmAccountCasualActivity
import com.albevel.ia.fm.ui.manage.FmAccountOtherActivity
import com.albevel.ia.fm.ui.manage.FmAccountSaleActivity
import com.albevel.ia.fm.ui.manage.FmAccountSpecialActivity
import com.albevel.ia.fm.ui.manage.FmAccountWareInActivity
import com.albevel.ia.fm.ui.manage.FmFieldInfoActivity
import com.albevel.ia.fm.ui.manage.FmWorkViewActivity
import com.albevel.ia.fm.ui.manage.vo.UserWorkLog
import com.albevel.ia.fm.ui.manage.vo.WorkLog

class FmLogMoreActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Assigned only in onCreate when the extra exists, and init reads it, so init must run after
     * that assignment.
     */
    private lateinit var data:UserWorkLog
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fm_log_more)

        val ivBack = findViewById<View>(R.id.iv_back)
        ivBack.setOnClickListener(this)

        val rvData = findViewById<RecyclerView>(R.id.rv_data)
        rvData.layoutManager = RecyclerLinearLayoutManager(this)
        // Without the extra, neither data nor an adapter is set, so the screen shows an empty
        // list.
        intent.getParcelableExtra<UserWorkLog>("data")?.let {
            data = it
            init()
        }
    }

    private fun init(){
        // A null logs list skips both the caption and the adapter.
        if(data.logs != null){
            val tvCaption = findViewById<TextView>(R.id.tv_caption)
            // The caption is the user's name followed by a fixed suffix.
            tvCaption.text = "${data.userName}-工作日志"

            val rvData = findViewById<RecyclerView>(R.id.rv_data)
            // The !! relies on the null check above; the lambda receives the tapped WorkLog.
            rvData.adapter = LogItemRecyclerViewAdapter(this,data.logs!!){
                // "1" opens the work view, "2" the field info, "3" an outcome screen and "4" an
                // income screen; any other type does nothing.
                when(it.type){
                    "1" -> toWork(it)
                    "2" -> toField(it)
                    "3" -> toOutcome(it)
                    "4" -> toIncome(it)
                }
            }
        }
    }

    override fun onClick(v: View?) {
        when(v?.id){
            // The back icon simply closes this screen.
            R.id.iv_back -> finish()
        }
    }
    /** 工作 */
    private fun toWork(data: WorkLog){
        val i = Intent(this,FmWorkViewActivity::class.java)
        i.putExtra("id",data.rid)
        startActivity(i)
    }
    /** 农事 */
    private fun toField(data: WorkLog){
        val i = Intent(this,FmFieldInfoActivity::class.java)
        i.putExtra("id",data.rid)
        startActivity(i)
    }
    /** 支出 */
    private fun toOutcome(data: WorkLog){
        // subType "1" opens ware-in, "2" casual and "3" special; other values start nothing.
        when(data.subType){
            "1" -> {
                val i = Intent(this,FmAccountWareInActivity::class.java)
                i.putExtra("id",data.rid)
                startActivity(i)
            }
            "2" -> {
                val i = Intent(this,FmAccountCasualActivity::class.java)
                i.putExtra("id",data.rid)
                startActivity(i)
            }
            "3" -> {
                val i = Intent(this,FmAccountSpecialActivity::class.java)
                i.putExtra("id",data.rid)
                startActivity(i)
            }
        }
    }
    /** 收入 */
    private fun toIncome(data: WorkLog){
        // subType "1" opens sale and "2" other; for example, type "4" with subType "3" opens
        // nothing.
        when(data.subType){
            "1" -> {
                val i = Intent(this,FmAccountSaleActivity::class.java)
                i.putExtra("id",data.rid)
                startActivity(i)
            }
            "2" -> {
                val i = Intent(this,FmAccountOtherActivity::class.java)
                i.putExtra("id",data.rid)
                startActivity(i)
            }
        }
    }
}
