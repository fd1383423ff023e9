/*
 * Builds a fixed list of code choices from a flat string array, shown one text per row in the same
 * item layout as the server-backed adapter. resetItems can later replace the parsed list.
 */
package com.albevel.ia.comp.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.albevel.ia.R
import com.albevel.ia.data.api.Vt

class CustomCodeAdapter(private val context: Context, private val datas: Array<String>) :BaseAdapter() {
    private val items = ArrayList<Vt>()

    init {
        // datas holds value/text pairs in sequence
        var i = 0
        // Reads two slots per step. For ["1","A","2","B","3"] it yields two entries and drops the
        // unpaired "3".
        while(i< datas.size){
            if(i+1<datas.size)
                items.add(Vt(datas[i], datas[i+1]))
            else
                break
            i += 2
        }
    }

    fun resetItems(newItems: List<Vt>) {
        this.items.clear()
        this.items.addAll(newItems)
        notifyDataSetChanged()
    }

    /**
     * Returns the first position whose value matches, or -1 for null or no match.
     */
    fun getIndex(value :String?):Int{
        if(value == null) return -1
        for(i in 0 until items.size) {
            if (items[i].value == value) {
                return i
            }
        }
        return -1
    }

    /**
     * Reuses the ViewHolder kept in the row's tag and inflates only when no view is recycled.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var conv = convertView
        val vhconv: ViewHolder
        if (conv == null) {
            conv = View.inflate(context, R.layout.item_code, null)
            vhconv = ViewHolder(conv)
        } else {
            vhconv = conv.tag as ViewHolder
        }
        val item = items[position]
        vhconv.tvText.text = item.text
        return conv
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return items.size
    }

    inner class ViewHolder(itemView: View) {
        var tvText = itemView.findViewById<TextView>(R.id.tv_text)

        init {
            itemView.tag = this
        }
    }
}
