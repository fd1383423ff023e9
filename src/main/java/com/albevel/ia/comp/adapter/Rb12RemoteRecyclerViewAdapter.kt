/*
 * Shows a single-choice list of D12 records fetched from url, each row showing d_, d1_ and d2_
 * beside a radio button. load posts through Root.http and appends the results to items, adding one
 * false flag per record to rbs. A click flags only the clicked record, calls listener and redraws.
 * reload cancels the pending request and clears both lists before loading again.
 */
package com.albevel.ia.comp.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.albevel.ia.R
import com.albevel.ia.app.Root
import com.albevel.ia.data.api.D12
import com.albevel.ia.data.api.ListResult
import com.albevel.ia.http.GsonListPost

/**
 * 基于RecyclerView 的 选项
 */
class Rb12RemoteRecyclerViewAdapter<T : D12>(
    private var context: Context,
    private val url: String,
    private val clazz: Class<T>,
    private val selected: String? = null,
    var listener: ((item: T) -> Unit)
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Index-aligned with rbs, which stores each record's checked flag.
     */
    private var items = ArrayList<T>()
    private var rbs = ArrayList<Boolean>()
    private var req: Request<*>? = null // 未应答的请求，重新加载时取消，免得应答重复追加

    init {
        load()
    }

    fun reload() {
        req?.cancel()
        items.clear()
        rbs.clear()
        notifyDataSetChanged()
        load()
    }

    private fun load() {
        // The request is also kept in req for reload. Success means code > 0 and appends data. A
        // failing code or a network error only shows a toast and leaves the list unchanged.
        Root.http(GsonListPost(url, clazz, Response.Listener { result: ListResult<T> ->
            if (result.code > 0) {
                this.items.addAll(result.data as ArrayList<T>)
                for (i in 0 until this.items.size) {
                    rbs.add(false)
                }
            } else {
                Toast.makeText(context, result.msg ?: "获取数据出错", Toast.LENGTH_LONG).show()
            }
            notifyDataSetChanged()
        }, Response.ErrorListener {
            Toast.makeText(context, "数据接口出错", Toast.LENGTH_LONG).show()
            notifyDataSetChanged()
        }).also { req = it })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Inflated without a parent, so the layout root's own size params are dropped and the
        // layout manager's default params apply.
        val view = LayoutInflater.from(context).inflate(R.layout.item_rb12, null)
        // Bound once per holder, this reads the record from the tag set in onBindViewHolder, so
        // recycled rows report the record they now show. Every record equal to the clicked one is
        // flagged, and all others are cleared.
        view.findViewById<View>(R.id.ll_item).setOnClickListener {
            val t = it.tag as T
            var i = 0
            items.forEach { o ->
                rbs[i++] = o == t
            }
            listener(t)
            notifyDataSetChanged()
        }
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as MyViewHolder
        val obj = items[position]
        viewHolder.root.tag = obj
        viewHolder.rb.isChecked = rbs[position]
        viewHolder.tv.text = obj.d_
        viewHolder.tv1.text = obj.d1_
        viewHolder.tv2.text = obj.d2_
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Returns the records whose flag in rbs is true, in list order. The result is empty before any
     * click and after reload.
     */
    fun getChecked(): java.util.ArrayList<T> {
        val list = java.util.ArrayList<T>()
        var i = 0
        for (x in rbs) {
            if (x)
                list.add(items[i])
            i++
        }
        return list
    }

    internal class MyViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var root: LinearLayout = itemView.findViewById(R.id.ll_item)
        var rb: RadioButton = itemView.findViewById(R.id.rb)
        var tv: TextView = itemView.findViewById(R.id.tv)
        var tv1: TextView = itemView.findViewById(R.id.tv1)
        var tv2: TextView = itemView.findViewById(R.id.tv2)
    }
}
