/*
 * Shows field work on three tabs: in-progress tasks, fields with taskType 1 and fields with
 * taskType 0. onCreate wires each tab to its own RecyclerView and adapter, then fetches the
 * in-progress count and selects tab 0. switchTab recolours the tab headers, shows the matching
 * list and calls loadData, which posts one request through Root.http according to tabIndex.
 * tabIndex is the state shared by all of these, so it must be set before loadData runs. Screens
 * opened for a result trigger a recount and a reload of the current tab only when they return
 * RESULT_OK.
 */
package com.albevel.ia.fm.ui.manage

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView

import com.albevel.ia.R
import com.albevel.ia.app.Api
import com.albevel.ia.app.Root
import com.albevel.ia.comp.adapter.RecyclerLinearLayoutManager
import com.albevel.ia.data.api.IntResult
import com.albevel.ia.fm.ui.manage.adapter.FieldRecyclerViewAdapter
import com.albevel.ia.fm.ui.manage.adapter.FieldTaskRecyclerViewAdapter
import com.albevel.ia.fm.ui.manage.qo.QField
import com.albevel.ia.fm.ui.manage.vo.Field
import com.albevel.ia.fm.ui.manage.vo.FieldTask
import com.albevel.ia.http.GsonListPost
import com.albevel.ia.http.GsonPagePost
import com.albevel.ia.http.GsonPost

import org.json.JSONObject

class FmFieldActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Both colours are read in onCreate; switchTab tints the selected tab's text and icons with
     * actColor and the previously selected tab with unActColor.
     */
    private var actColor: Int = 0
    private var unActColor: Int = 0
    private lateinit var rvDoing: RecyclerView
    private lateinit var rvDone: RecyclerView
    private lateinit var rvTemp: RecyclerView
    private val tabs = ArrayList<LinearLayout>()
    /**
     * -1 means no tab is selected yet, which tells switchTab to skip the deselect step on its
     * first call.
     */
    private var tabIndex: Int = -1

    /**
     * These query bodies are sent unchanged on every page request; onCreate sets taskType 1 on
     * qDone and 0 on qTemp before the first load.
     */
    private var qDone = QField()
    private var qTemp = QField()

    /**
     * onActivityResult handles all three codes the same way.
     */
    companion object {
        const val REQUEST_ADD = 100
        const val REQUEST_PLAN = 101
        const val REQUEST_TASK = 102
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fm_field)
        unActColor = resources.getColor(R.color.colorUnAct, null)
        actColor = resources.getColor(R.color.colorAct, null)
        findViewById<View>(R.id.iv_back).setOnClickListener(this)
        findViewById<View>(R.id.btn_add).setOnClickListener(this)
        // Only administrators get a visible, clickable plan button; for other users it keeps its
        // layout visibility and has no listener.
        if (Root.user.administrator) {
            findViewById<View>(R.id.btn_plan).run {
                visibility = View.VISIBLE
                setOnClickListener(this@FmFieldActivity)
            }
        }

        // The order here defines the tab index: 0 in progress, 1 done, 2 temp, matching the
        // switchTab arguments and the list branches below.
        tabs.add(findViewById(R.id.ll_doing))
        tabs.add(findViewById(R.id.ll_done))
        tabs.add(findViewById(R.id.ll_temp))

        rvDoing = findViewById(R.id.rv_doing)
        rvDone = findViewById(R.id.rv_done)
        rvTemp = findViewById(R.id.rv_temp)

        rvDoing.layoutManager = RecyclerLinearLayoutManager(this)
        // Tasks whose euser equals the current user's id open the deal screen for a result; all
        // other tasks open the read-only info screen.
        rvDoing.adapter = FieldTaskRecyclerViewAdapter(this, {
            if (it.euser == Root.user.id) {
                dealTask(it)
            } else {
                toTask(it)
            }
        })

        rvDone.layoutManager = RecyclerLinearLayoutManager(this)
        rvDone.adapter = FieldRecyclerViewAdapter(this, {
            toField(it)
        })

        rvTemp.layoutManager = RecyclerLinearLayoutManager(this)
        rvTemp.adapter = FieldRecyclerViewAdapter(this, {
            toField(it)
        })

        for (layout in tabs) {
            layout.setOnClickListener(this)
        }

        qDone.taskType = 1
        qTemp.taskType = 0

        // countTask fills the in-progress badge before any tab is loaded; loadData0 later
        // overwrites it with the size of the fetched list.
        countTask()
        switchTab(0)
    }

    private fun countTask() {
        // The failure callback is empty, so a failed count leaves the button text unchanged.
        val request = GsonPost("/fm/field/task/countDoing", IntResult::class.java, {
            val button = findViewById<Button>(R.id.btn_doing)
            button.text = "${it.data}"
        }, {

        })
        Root.http(request)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_back -> {
                finish()
            }
            R.id.btn_add -> {
                startActivityForResult(
                    Intent(this, FmFieldDetailActivity::class.java),
                    REQUEST_ADD
                )
            }
            R.id.btn_plan -> {
                startActivityForResult(Intent(this, FmFieldTaskDetailActivity::class.java), REQUEST_PLAN)
            }
            R.id.ll_doing -> {
                switchTab(0)
            }
            R.id.ll_done -> {
                switchTab(1)
            }
            R.id.ll_temp -> {
                switchTab(2)
            }
        }
    }

    private fun switchTab(i: Int) {
        // Tapping the tab that is already selected does nothing, so it does not reload.
        if (tabIndex == i) return

        // Deselecting tints only direct TextView children and ImageViews nested one level inside
        // RelativeLayout children; other child views are not changed.
        if (tabIndex != -1) {
            val layout = tabs[tabIndex]
            for (c in layout.children) {
                when (c) {
                    is TextView -> {
                        c.setTextColor(unActColor)
                    }
                    is RelativeLayout -> {
                        for (rc in c.children) {
                            when (rc) {
                                is ImageView -> {
                                    rc.drawable.setTint(unActColor)
                                }
                            }
                        }
                    }
                }
            }
            when (tabIndex) {
                0 -> {
                    rvDoing.visibility = View.GONE
                }
                1 -> {
                    rvDone.visibility = View.GONE
                }
                2 -> {
                    rvTemp.visibility = View.GONE
                }
            }
        }
        // tabIndex must be updated before loadData, because loadData chooses its request from it.
        tabIndex = i
        val layout = tabs[tabIndex]
        for (c in layout.children) {
            when (c) {
                is TextView -> {
                    c.setTextColor(actColor)
                }
                is RelativeLayout -> {
                    for (rc in c.children) {
                        when (rc) {
                            is ImageView -> {
                                rc.drawable.setTint(actColor)
                            }
                        }
                    }
                }
            }
        }
        when (tabIndex) {
            0 -> {
                rvDoing.visibility = View.VISIBLE
            }
            1 -> {
                rvDone.visibility = View.VISIBLE
            }
            2 -> {
                rvTemp.visibility = View.VISIBLE
            }
        }
        loadData()
    }

    private fun loadData() {
        // Any index outside 0 to 2, including the initial -1, matches no branch and sends no
        // request.
        when (tabIndex) {
            0 -> {
                loadData0()
            }
            1 -> {
                loadData1()
            }
            2 -> {
                loadData2()
            }
        }
    }

    private fun loadData0() {
        val param = JSONObject()
        // The task query is not paged: type 0 asks for the whole in-progress list in one request.
        param.put("type", 0)
        Api.showLoading(this)
        val request = GsonListPost(
            "/fm/field/task/query",
            FieldTask::class.java,
            param,
            {
                Api.hideLoading()
                // A negative code counts as a server error; the toast shows the server message, or
                // the fixed fallback text when msg is null.
                if (it.code < 0) {
                    Toast.makeText(this, it.msg ?: "查询出错", Toast.LENGTH_LONG).show()
                } else {
                    (rvDoing.adapter as FieldTaskRecyclerViewAdapter).resetItems(it.data!!)
                    val button = findViewById<Button>(R.id.btn_doing)
                    // The badge mirrors the list just loaded, so 3 returned tasks show "3".
                    button.text = "${it.data!!.size}"
                }
            },
            {
                Api.hideLoading()
            }
        )
        Root.http(request)
    }

    private fun loadData1() {
        Api.showLoading(this)
        // resetItems replaces the adapter contents with this page's rows instead of appending
        // them.
        val request = GsonPagePost("/fm/field/page", Field::class.java, qDone, {
            Api.hideLoading()
            if (it.code < 0) {
                Toast.makeText(this, it.msg ?: "查询出错", Toast.LENGTH_LONG).show()
            } else {
                (rvDone.adapter as FieldRecyclerViewAdapter).resetItems(it.rows!!)
            }
        }, {
            // On transport failure only the loading indicator is cleared; the list keeps its
            // previous items.
            Api.hideLoading()
        })
        Root.http(request)
    }

    private fun loadData2() {
        Api.showLoading(this)
        val request = GsonPagePost("/fm/field/page", Field::class.java, qTemp, {
            Api.hideLoading()
            if (it.code < 0) {
                Toast.makeText(this, it.msg ?: "查询出错", Toast.LENGTH_LONG).show()
            } else {
                (rvTemp.adapter as FieldRecyclerViewAdapter).resetItems(it.rows!!)
            }
        }, {
            Api.hideLoading()
        })
        Root.http(request)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A child screen that was cancelled or closed without RESULT_OK causes no refresh.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            // Only the selected tab is reloaded. For example, adding a field while tab 2 is shown
            // refreshes the badge and the temp list, and the done list waits until its tab is
            // selected again.
            REQUEST_ADD, REQUEST_PLAN, REQUEST_TASK -> {
                countTask()
                loadData()
            }
        }
    }

    private fun dealTask(task: FieldTask) {
        val intent = Intent(this, FmFieldTaskDealActivity::class.java)
        // The target screen receives the task id under the "id" extra.
        intent.putExtra("id", task.id)
        startActivityForResult(intent, REQUEST_TASK)
    }

    private fun toTask(task: FieldTask) {
        val intent = Intent(this, FmFieldTaskInfoActivity::class.java)
        intent.putExtra("id", task.id)
        // This is started without a result code, so coming back from the info screen reloads
        // nothing.
        startActivity(intent)
    }

    private fun toField(item: Field) {
        val intent = Intent(this, FmFieldInfoActivity::class.java)
        // Field details open read-only, and the same "id" extra key is used as for tasks.
        intent.putExtra("id", item.id)
        startActivity(intent)
    }
}
