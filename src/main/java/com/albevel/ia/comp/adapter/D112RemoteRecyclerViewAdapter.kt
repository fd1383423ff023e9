/*
 * Shows a list of D112 items fetched from url as item_d112 rows in the given RecyclerView. The
 * constructor attaches the adapter and starts the first load. reload drops the pending request and
 * the current rows, then fetches again. load hands a GsonListPost to Root.http. When the result
 * has a positive code, its data is appended to items; otherwise a toast appears. Either way the
 * view is refreshed. Each row's root layout is tagged with its item, so a tap passes that item to
 * listener.
 */
package com.albevel.ia.comp.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.albevel.ia.R
import com.albevel.ia.app.Root
import com.albevel.ia.data.api.D112
import com.albevel.ia.data.api.ListResult
import com.albevel.ia.http.GsonListPost

class D112RemoteRecyclerViewAdapter<T : D112>(private var context: Context, private val parent : RecyclerView, private val url: String,
                                              private val clazz: Class<T>,
                                              var listener: (T)-> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var items: ArrayList<T> = arrayListOf<T>()
    private var req: Request<*>? = null // 未应答的请求，重新加载时取消，免得应答重复追加

    init {
        parent.layoutManager = RecyclerLinearLayoutManager(context)
        parent.adapter = this
        load()
    }

    fun reload() {
        req?.cancel()
        // Clearing and notifying before load empties the screen while the new request is pending,
        // because rows are only added when a response arrives.
        items.clear()
        notifyDataSetChanged()
        load()
    }

    private fun load() {
        // The request is stored in req through also, so reload can cancel it. The success path
        // appends rather than replaces, so items hold a single response only because reload clears
        // them first.
        Root.http(GsonListPost(url, clazz, Response.Listener<ListResult<T>> { result ->
            if(result.code > 0) {
                // A code of 1 or more counts as success. A code of 0 or below shows msg instead,
                // or the fallback text when msg is null.
                items.addAll(result.data as ArrayList<T>)
            } else {
                Toast.makeText(context, result.msg ?: "获取数据出错", Toast.LENGTH_LONG).show()
            }

            notifyDataSetChanged()
        }, Response.ErrorListener {
            Toast.makeText(context, "数据接口出错", Toast.LENGTH_LONG).show()
            // The view is refreshed on failure too, so it stays in step with items, which are
            // empty after a reload.
            notifyDataSetChanged()
        }).also { req = it })
    }

    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var root : LinearLayout = itemView.findViewById(R.id.ll_item)
        var tvType: TextView = itemView.findViewById(R.id.tv_type)
        var tv: TextView = itemView.findViewById(R.id.tv)
        var tv1: TextView = itemView.findViewById(R.id.tv1)
        var tv2: TextView = itemView.findViewById(R.id.tv2)
    }

    // 创建新View，被LayoutManager所调用
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_d112, null)
        view.findViewById<LinearLayout>(R.id.ll_item).setOnClickListener {
            // The tag set in onBindViewHolder gives the listener the item currently bound to this
            // row.
            listener(it.tag as T)
            notifyDataSetChanged()
        }
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holder = holder as MyViewHolder
        val d = items[position]
        holder.root.tag = d
        holder.tvType.text = d.t_
        holder.tv.text = d.d_
        holder.tv1.text = d.d1_
        holder.tv2.text = d.d2_
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
