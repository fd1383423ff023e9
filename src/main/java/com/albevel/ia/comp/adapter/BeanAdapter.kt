/*
 * Fetches a list of generic items once, through a Gson-parsed HTTP post made at construction, and
 * serves them to an AdapterView, where each row shows the item's toString() in the tv_text view of
 * item_code. On a positive result code, the optional head item goes first, the returned data
 * follows, then the listener runs and the view refreshes. A non-positive code or a transport error
 * only shows a Toast and leaves the list empty.
 */
package com.albevel.ia.comp.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import android.widget.Toast

import com.android.volley.Response
import com.android.volley.VolleyError
import com.albevel.ia.R
import com.albevel.ia.app.Root
import com.albevel.ia.data.api.ListResult
import com.albevel.ia.http.GsonPost

/**
 * head is added only by the initial load and not by resetItems; listener sees the filled list
 * before notifyDataSetChanged runs.
 */
class BeanAdapter<T>(private var context: Context, private val url: String, private val clazz: Class<ListResult<T>>, private var head: T? = null, private var listener: (BeanAdapter<T>) -> Unit = {}): BaseAdapter() {
    private var items: ArrayList<T> = ArrayList();

    init {
        Root.http(GsonPost(url, clazz, object : Response.Listener<ListResult<T>> {
            override fun onResponse(result: ListResult<T>) {
                if (result.code > 0) {
                    if(head != null)
                        items.add(head!!)
                    items.addAll(result.data!!)
                    listener(this@BeanAdapter)
                    notifyDataSetChanged()
                }
                else
                    Toast.makeText(this@BeanAdapter.context, result.msg?:"获取数据出错", Toast.LENGTH_LONG).show()
            }
        }, object : Response.ErrorListener {
            override fun onErrorResponse(e: VolleyError) {
                Toast.makeText(this@BeanAdapter.context, "数据接口出错", Toast.LENGTH_LONG).show()
            }
        }))
    }

    // Replaces the whole list with newItems and does not put head back in front.
    fun resetItems(newItems: List<T>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        var convertView = convertView
        var holder: ViewHolder

        // A recycled row gives back its holder through its tag; a new row gets a holder that
        // stores itself in the row's tag.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_code, null)
            holder = ViewHolder(convertView)
        } else
            holder = convertView.tag as ViewHolder

        val item = items[position]
        holder.tvText.text = "$item"

        return convertView
    }

    override fun getItem(position: Int): Any {
        return items[position] as Any
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    class ViewHolder(itemView: View) {
        var tvText: TextView

        init {
            tvText = itemView.findViewById<TextView>(R.id.tv_text)
            itemView.tag = this
        }
    }
}
