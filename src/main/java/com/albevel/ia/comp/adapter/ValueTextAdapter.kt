/*
 * Fetches a list of Vt value/text pairs with one HTTP request from init and shows each pair's text
 * in a row inflated from R.layout.item_code. On a positive response code, the optional all entry
 * goes first, the returned data follows, listener is called and the view refreshes; otherwise a
 * toast is shown. resetItems later replaces the whole list, and getIndex maps a value back to its
 * row position.
 */
package com.albevel.ia.comp.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import android.widget.Toast
import com.android.volley.Response
import com.albevel.ia.R
import com.albevel.ia.app.Root
import com.albevel.ia.data.api.Vt
import com.albevel.ia.http.GsonListPost

class ValueTextAdapter(
    private var context: Context, private var url: String, private var all: String? = null,
    private var listener: (ValueTextAdapter) -> Unit = {}
) : BaseAdapter() {

    private var items: ArrayList<Vt> = ArrayList()

    init {
        Root.http(GsonListPost(url, Vt::class.java, Response.Listener { response ->
            if (response.code > 0) {
                // The extra row has an empty value and is always at index 0, so every fetched
                // item's position is shifted by one.
                all?.let {
                    items.add(Vt("", it))
                }
                // A positive code is taken to mean data is present; the !! throws if it is null.
                items.addAll(response.data!!)
                // The listener runs after the list is filled, so it can already use getIndex or
                // getCount.
                listener(this)
                notifyDataSetChanged()
            } else
                Toast.makeText(context, response.msg ?: "获取数据出错", Toast.LENGTH_LONG).show()
        }, Response.ErrorListener { Toast.makeText(context, "数据接口出错", Toast.LENGTH_LONG).show() }))
    }

    fun resetItems(newItems: List<Vt>) {
        this.items.clear()
        this.items.addAll(newItems)
        notifyDataSetChanged()
    }

    // Returns the first match from a linear scan, or -1 for null or no match. With all = "All" and
    // data [("1","A")], getIndex("1") gives 1 and getIndex("") gives 0.
    fun getIndex(value: String?): Int {
        if (value == null)
            return -1
        for (i in 0 until items.size) {
            if (items[i].value == value)
                return i
        }
        return -1
    }

    inner class ViewHolder(itemView: View) {

        var tvText: TextView

        init {
            tvText = itemView.findViewById(R.id.tv_text)
            // Storing the holder in the tag lets recycled rows skip findViewById in getView.
            itemView.tag = this
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var convertView = convertView
        val holder: ViewHolder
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

    // Ids are plain positions, so they do not follow an item after resetItems.
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

}
