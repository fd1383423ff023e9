/*
 * Shows the code entries of one type as clickable blocks in a RecyclerView and keeps a checked
 * flag for each entry. load() posts to /ia/code/<type> and appends each returned entry with a flag
 * that is true when its value is among the constructor's values. Each row is drawn blue or gray
 * according to its flag. Unless readOnly is set, clicks toggle one entry, or with single set make
 * the clicked entry the only checked one. getCheckds and checkdValues read the selection in list
 * order.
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
import com.android.volley.VolleyError
import com.albevel.ia.R
import com.albevel.ia.app.Root
import com.albevel.ia.data.api.ListResult
import com.albevel.ia.data.api.Vt
import com.albevel.ia.http.GsonListPost

class CodeCheckAdapter(private var context: Context, private val type: String, private vararg val values: String, private var readOnly: Boolean = false): RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {
    private val items = ArrayList<Vt>();
    // checked state of each entry in items, same index
    private val chks = ArrayList<Boolean>();
    private var req: Request<*>? = null // 未应答的请求，重新加载时取消，免得应答重复追加
    /**
     * When true, a click leaves exactly the clicked entry checked, and clicking an entry that is
     * already checked keeps it checked.
     */
    var single = false

    init {
        load()
    }

    /**
     * Appends without clearing, so refreshing goes through reload(), which empties both lists
     * first.
     */
    private fun load() {
        Root.http(GsonListPost("/ia/code/" + type, Vt::class.java, object : Response.Listener<ListResult<Vt>> {
            override fun onResponse(result: ListResult<Vt>) {
                if(result.code > 0) {
                    for(vt in result.data!!) {
                        items.add(vt)
                        chks.add(if(values != null && values!!.isNotEmpty()) values!!.contains(vt.value) else false)
                    }
                    notifyDataSetChanged()
                }
                else
                    Toast.makeText(this@CodeCheckAdapter.context, result.msg?:"获取代码出错", Toast.LENGTH_LONG).show()
            }
        }, object : Response.ErrorListener {
            override fun onErrorResponse(e: VolleyError) {
                Toast.makeText(this@CodeCheckAdapter.context, "代码接口出错", Toast.LENGTH_LONG).show()
            }
        }).also { req = it })
    }

    /**
     * The listener goes on ll_item, whose tag onBindViewHolder sets to the bound Vt. In readOnly
     * mode no listener is attached, so flags never change through the UI.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val item = LayoutInflater.from(context).inflate(R.layout.item_checkblock, null)
        val root = item.findViewById<View>(R.id.ll_item)
        if(!readOnly)
            root.setOnClickListener(this)
        return MyViewHolder(item)
    }

    /**
     * Finds the clicked entry by equality with the tagged Vt. With A, B and C unchecked, multi
     * mode clicking B twice gives [F,T,F] then [F,F,F]; single mode clicking B then C gives
     * [F,T,F] then [F,F,T].
     */
    override fun onClick(v: View?) {
        val vt = v!!.tag as Vt
        if(!single) {
            for((idx, it) in items.withIndex()) {
                if(it == vt) {
                    chks[idx] = !chks[idx]
                    break
                }
            }
        }
        else {
            for((idx, vti) in items.withIndex()) {
                chks[idx] = vti == vt
            }
        }

        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holder = holder as MyViewHolder
        val vt = items[position]
        val checked = chks[position]
        holder.root.tag = vt
        holder.cb.text = vt.text ?: vt.value
        holder.cb.background = context.getDrawable(if(checked) R.drawable.btn_bg_blue else R.drawable.btn_bg_gray)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Flags come back from the constructor values, not from the current selection, so earlier
     * clicks are lost once the new response arrives.
     */
    fun reload() {
        req?.cancel()
        items.clear()
        chks.clear()
        notifyDataSetChanged()
        load()
    }

    fun resetItems(newItems: List<Vt>) {
        items.clear()
        chks.clear()
        for(vt in newItems) {
            items.add(vt)
            chks.add(if(values != null && values!!.isNotEmpty()) values!!.contains(vt.value) else false)
        }
        notifyDataSetChanged()
    }

    fun getIndex(value: String?): Int {
        if(value == null)
            return -1
        for(pos in items.indices) {
            if(items[pos].value == value)
                return pos
        }
        return -1
    }

    /**
     * Relies on chks and items keeping the same length and order.
     */
    fun getCheckds(): ArrayList<Vt> {
        val checkds = ArrayList<Vt>()
        for(idx in chks.indices)
            if(chks[idx])
                checkds.add(items[idx])
        return checkds
    }

    val checkdValues: ArrayList<String> get() {
        val checkds = ArrayList<String>()
        for(idx in chks.indices)
            if(chks[idx])
                checkds.add(items[idx].value)
        return checkds
    }

    inner class MyViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var root: LinearLayout
        var cb: TextView

        init {
            root = itemView.findViewById(R.id.ll_item)
            cb = itemView.findViewById(R.id.cb)
            itemView.tag = this
        }
    }
}
