/*
 * Monitoring station page. On creation it posts to /fm/envm/video and fills the list with the
 * returned stations. A click of type 0 on a row opens the live player. A negative code or missing
 * data empties the list. A network error shows a retry message only while the fragment still has a
 * context.
 */
package com.albevel.ia.fm.ui.master

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Response
import com.albevel.ia.R
import com.albevel.ia.app.Api
import com.albevel.ia.app.Root
import com.albevel.ia.comp.adapter.RecyclerLinearLayoutManager
import com.albevel.ia.data.api.ListResult
import com.albevel.ia.data.vo.Envm
import com.albevel.ia.fm.ui.master.adapter.FmMasterEnvmRecyclerViewAdapter
import com.albevel.ia.http.GsonListPost
import com.albevel.ia.ui.RealPlayerActivity

// 监测站页面
class FmMasterFragment : Fragment() {
    private lateinit var adapter: FmMasterEnvmRecyclerViewAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_fm_master, container, false)
        val rvData = view.findViewById<RecyclerView>(R.id.rv_data)
        rvData.layoutManager = RecyclerLinearLayoutManager(context!!)
        // Only click type 0 is handled; other types are ignored.
        adapter = FmMasterEnvmRecyclerViewAdapter(context!!) { type, item ->
            if (type == 0) toPlay(item)
        }
        rvData.adapter = adapter
        loadData()
        return view
    }

    private fun loadData() {
        Root.http(GsonListPost("/fm/envm/video", Envm::class.java,
            Response.Listener<ListResult<Envm>> { result ->
                if (result.code >= 0 && result.data != null) {
                    adapter.resetItems(result.data!!)
                } else {
                    adapter.clear()
                }
            },
            Response.ErrorListener {
                // Once the fragment is detached, context is null and the error is dropped.
                Api.error(context ?: return@ErrorListener, "网络不稳定，请重试")
            })
        )
    }

    private fun toPlay(envm: Envm) {
        val rtsp = envm.rtsp
        // A station with an empty stream address cannot be played, so the user gets a message
        // instead.
        if (rtsp.isNotEmpty()) {
            val intent = Intent(this.context, RealPlayerActivity::class.java)
            intent.putExtra("url", rtsp)
            intent.putExtra("no", envm.no)
            // The player receives the stream address, the station number and 5 under "minute".
            // "ptz" is added only when the station's ptz is "1".
            intent.putExtra("minute", 5)
            if (envm.ptz != null && "1" == envm.ptz) {
                intent.putExtra("ptz", "1")
            }
            startActivity(intent)
        } else {
            Api.alert(activity!!, "未能解析您的监控设备品牌")
        }
    }
}
