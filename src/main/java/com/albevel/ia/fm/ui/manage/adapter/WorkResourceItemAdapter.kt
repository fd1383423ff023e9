/*
 * Spinner adapter that shows each item's name in the item_code row. getItem returns the item
 * itself, and ids are just positions.
 */
package com.albevel.ia.fm.ui.manage.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.albevel.ia.R
import com.albevel.ia.fm.ui.manage.vo.WorkResourceItem

/**
 * 作业资源下拉适配器
 */
class WorkResourceItemAdapter(private var context: Context, private var items: List<WorkResourceItem>) : BaseAdapter() {

    override fun getView(position: Int, convertView: View?, g: ViewGroup?): View {
        // A recycled row is reused when one is given, and only its text is reset.
        val view = convertView ?: View.inflate(context, R.layout.item_code, null)
        view.findViewById<TextView>(R.id.tv_text).text = items[position].name
        return view
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
