/*
 * Supplies land entries to a dropdown through a BaseAdapter, optionally led by a head entry that
 * has only a name, taken from the all argument. Construction creates that head and, when
 * Root.user.org is set, loads that farm's lands. loadByFarm resets the list to the head alone,
 * then requests /fm/land/list/{farm} through Root.http and appends the returned lands in the
 * success listener. getIndex turns a land id back into a position for selection. getView shows the
 * name, crop and area, and blanks crop and area for entries whose id is null or blank.
 */
package com.albevel.ia.fm.ui.manage.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import android.widget.Toast

import com.android.volley.Response
import com.albevel.ia.R
import com.albevel.ia.app.Root
import com.albevel.ia.data.api.ListResult
import com.albevel.ia.data.model.Land
import com.albevel.ia.http.GsonListPost

/**
 * 地块下拉适配器
 */
class LandAdapter (private var context: Context, all: String? = null): BaseAdapter() {
    private var items: ArrayList<Land> = ArrayList<Land>()
    /**
     * While a request is pending, further loadByFarm calls return at once and leave the list
     * unchanged. The flag is cleared in the blank-farm, success and error paths.
     */
    private var loading = false
    /**
     * Kept across reloads so it stays at position 0, shifting every loaded land's position up by
     * one.
     */
    private var head: Land? = null

    init {
        if (all != null) {
            this.head = Land().apply { name = all }
        }
        if (Root.user.org != null) {
            loadByFarm(Root.user.org!!)
        }
    }

    fun loadByFarm(farm: String) {
        if (loading) return
        loading = true
        this.items.clear()
        if (head != null) {
            items.add(head!!)
        }
        // With a blank farm no request is sent, and the list holds only the head, or nothing.
        if (farm.isBlank()) {
            notifyDataSetChanged()
            loading = false
            return
        }
        Root.http(GsonListPost("/fm/land/list/${farm}", Land::class.java,
                Response.Listener<ListResult<Land>> { result ->
                    if (result.code > 0) {
                        items.addAll(result.data!!)
                    } else {
                        Toast.makeText(context, result.msg ?: "获取代码出错", Toast.LENGTH_LONG).show()
                    }
                    notifyDataSetChanged()
                    loading = false
                },
                Response.ErrorListener { e->
                    Toast.makeText(context, "代码接口出错", Toast.LENGTH_LONG).show()
                    // Notifying here too lets the dropdown show the head-only list after a failed
                    // request.
                    notifyDataSetChanged()
                    loading = false
                })
        )
    }

    fun getIndex(value: String?): Int {
        // A null value never matches. When no id matches, the result is also -1.
        if (value == null) return -1
        items.forEachIndexed { index, item ->
            if (item.id == value) {
                return index
            }
        }
        return -1
    }

    inner class ViewHolder(itemView: View) {
        var tv: TextView = itemView.findViewById(R.id.tv_name)
        var tv1: TextView = itemView.findViewById(R.id.tv_t1)
        var tv2: TextView = itemView.findViewById(R.id.tv_t2)

        init {
            // Storing the holder in the view's tag lets a recycled convertView skip the
            // findViewById lookups.
            itemView.tag = this
        }
    }

    override fun getView(position: Int, convertView: View?, g: ViewGroup?): View {
        var convertView = convertView
        val holder: ViewHolder
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.spinner_item_12, null)
            holder = ViewHolder(convertView)
        } else {
            holder = convertView.tag as ViewHolder
        }
        var item = items[position]
        holder.tv.text = item.name
        if (item.id?.isNotBlank() == true) {
            holder.tv1.text = item.cropName
            // A present area is shown as its string form followed by the unit, and a null area as
            // empty text.
            holder.tv2.text = if (item.rarea != null) item.rarea.toString() + " 亩" else ""
        } else {
            holder.tv1.text = ""
            holder.tv2.text = ""
        }

        return convertView
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItemId(position: Int): Long {
        // The id is just the position, so it changes for the same land whenever the list is
        // reloaded or a head is present.
        return position.toLong()
    }


}
