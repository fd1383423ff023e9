/*
 * Shows a read-only list of WorkResource rows, each with its type name, item name, quantity
 * followed by unit, and price.
 */
package com.albevel.ia.fm.ui.manage.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.albevel.ia.R
import com.albevel.ia.fm.ui.manage.vo.WorkResource

import java.text.DecimalFormat

class WorkResourceViewAdapter(
        private var context: Context,
        private var items: List<WorkResource>
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return MyViewHolder(LayoutInflater.from(context).inflate(R.layout.item_work_resource_view, null))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as MyViewHolder
        val item = items[position]
        viewHolder.tvName.text = item.typeName
        viewHolder.tvItem.text = item.name
        viewHolder.tvNum.text = "${item.wn} ${item.wu}"
        // Always two decimals: a price of 12.5 shows as "12.50" and 3 as "3.00".
        viewHolder.tvPrice.text = DecimalFormat("0.00").format(item.price)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class MyViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var tvItem: TextView = itemView.findViewById(R.id.tv_item)
        var tvName: TextView = itemView.findViewById(R.id.tv_name)
        var tvNum: TextView = itemView.findViewById(R.id.tv_num)
        var tvPrice: TextView = itemView.findViewById(R.id.tv_price)
    }
}
