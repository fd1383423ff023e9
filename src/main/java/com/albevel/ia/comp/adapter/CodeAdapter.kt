/*
 * Lists the code entries (Vt value/text pairs) of one code type for an AdapterView, fetched from
 * /ia/code/<type>. load() runs from init and again from updateType. It cancels the previous
 * request, empties the list and, when the type is non-empty, posts a new request. That request's
 * success handler puts the optional all entry first, appends the result, calls the listener and
 * refreshes. Callers map between stored values and positions with getIndex and the value-based
 * getItem.
 */
package com.albevel.ia.comp.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import android.widget.Toast

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.albevel.ia.R
import com.albevel.ia.app.Root
import com.albevel.ia.data.api.ListResult
import com.albevel.ia.data.api.Vt
import com.albevel.ia.http.GsonListPost

class CodeAdapter(private var context: Context, private var type: String, private var all: String? = null, private var listener: (CodeAdapter) -> Unit = {}): BaseAdapter() {
    private var items: ArrayList<Vt> = ArrayList();
    private var req: Request<*>? = null // 未应答的代码请求，换类型时取消，免得旧应答追加

    init {
        load()
    }

    // Because the list is cleared and the view notified before the request, the view shows no rows
    // while the response is pending. An empty type leaves the list empty.
    private fun load() {
        req?.cancel()
        items.clear()
        notifyDataSetChanged()
        if (type.length > 0)
            Root.http(GsonListPost("/ia/code/" + type, Vt::class.java, object : Response.Listener<ListResult<Vt>> {
                override fun onResponse(result: ListResult<Vt>) {
                    if (result.code > 0) {
                        if(all != null)
                            items.add(Vt("", all!!))
                        items.addAll(result.data!!)
                        listener(this@CodeAdapter)
                        notifyDataSetChanged()
                    }
                    else
                        Toast.makeText(this@CodeAdapter.context, result.msg?:"获取代码出错", Toast.LENGTH_LONG).show()
                }
            }, object : Response.ErrorListener {
                override fun onErrorResponse(e: VolleyError) {
                    Toast.makeText(this@CodeAdapter.context, "代码接口出错", Toast.LENGTH_LONG).show()
                }
            }).also { req = it })
        else
            notifyDataSetChanged()
    }

    fun updateType(newType: String) {
        type = newType
        load()
    }

    // The all entry stays at position 0, so positions line up with those of a loaded list. With
    // all set and three new items, the count is four and the first real item sits at position 1.
    fun resetItems(newItems: List<Vt>) {
        items.clear()
        if (all != null)
            items.add(Vt("", all!!))
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    // Linear scan that returns the first position whose value equals the argument, or -1 for null
    // or no match. Positions count the all entry when it is present.
    fun getIndex(value: String?): Int {
        if (value == null)
            return -1

        for (pos in items.indices) {
            if (items[pos].value == value)
                return pos
        }

        return -1
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var convertView = convertView
        var holder: ViewHolder

        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_code, null)
            holder = ViewHolder(convertView)
        } else
            holder = convertView.tag as ViewHolder

        val item = items[position]
        holder.tvText.text = item.text

        return convertView
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    override fun getCount(): Int {
        return items.size
    }

    // Same scan as getIndex, but it returns the entry itself, or null for null or no match. It
    // overloads the position-based getItem by parameter type.
    fun getItem(value: String?): Vt? {
        if (value == null)
            return null
        for (idx in items.indices)
            if (items[idx].value == value)
                return items[idx]
        return null
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    inner class ViewHolder(itemView: View) {
        var tvText: TextView

        init {
            tvText = itemView.findViewById<TextView>(R.id.tv_text)
            itemView.tag = this
        }
    }
}
