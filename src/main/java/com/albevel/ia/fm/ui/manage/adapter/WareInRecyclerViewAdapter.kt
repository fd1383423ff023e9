/*
 * Shows WareOpt records as rows of text, or a single placeholder row when a reset brings none.
 * resetItems and clear replace the backing list and the empty flag, which getItemCount and
 * getItemViewType read. refreshItem redraws one existing row found by id. Binding only formats
 * fields into text views, and rows have no click handling.
 */
package com.albevel.ia.fm.ui.manage.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.albevel.ia.R
import com.albevel.ia.comp.holder.EmptyHolder
import com.albevel.ia.fm.ui.manage.vo.WareOpt

class WareInRecyclerViewAdapter(private var context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // 1 while the empty placeholder row is shown, adding one extra item
    private var mEmptyType = 0
    private var items: ArrayList<WareOpt> = ArrayList()

    override fun getItemViewType(position: Int): Int {
        // While the placeholder flag is set, every position reports EMPTY_VIEW. Otherwise it
        // reports the default type 0.
        return if (mEmptyType == 1) EMPTY_VIEW else super.getItemViewType(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == EMPTY_VIEW) {
            return EmptyHolder.create(context)
        }
        val root = LayoutInflater.from(context).inflate(R.layout.item_ware_in, null)

        return MyViewHolder(root)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder is EmptyHolder) {
            return
        }
        var myholder = holder as MyViewHolder
        val obj = items[position]
        myholder.tvCategory.text = obj.categoryName
        myholder.tvName.text =  obj.name
        // Quantity and unit are joined with a space, and price and amount get a currency suffix.
        myholder.tvNum.text = obj.num  + " " + obj.mu
        myholder.tvPrice.text = obj.price + " 元"
        myholder.tvAmount.text = obj.amount + " 元"
        myholder.tvOuser.text = obj.ouserName
        myholder.tvPuser.text = obj.puserName
        var time = obj.time
        if (time == null) {
            time = obj.time
        }
        // Expects a value that is null, empty, or shaped like yyyy-MM-dd with an optional time
        // after it.
        if (time == null) {
            time = ""
        }
        // Drop the year; a date-only value gets a midnight time appended
        if (time.isNotEmpty()) time = if (time.length > 10) time.substring(5, 16) else time.substring(5) + " 00:00"
        // "yyyy-MM-dd HH:mm:ss" has length 19 > 10, so substring(5, 16) gives "MM-dd HH:mm".
        // "yyyy-MM-dd" has length 10 and becomes "MM-dd 00:00".
        myholder.tvTime.text = time
    }

    override fun getItemCount(): Int {
        return items.size + mEmptyType
    }

    fun resetItems(newItems: List<WareOpt>) {
        items.clear()
        if (newItems.isNotEmpty()) {
            mEmptyType = 0
            items.addAll(newItems)
        } else {
            mEmptyType = 1
        }
        notifyDataSetChanged()
    }

    fun refreshItem(item: WareOpt) {
        // Only the first element with an equal id is redrawn, and nothing happens when none
        // matches. The passed item is not stored: the row rebinds from the element already in
        // items.
        for ((i, a) in items.withIndex()) {
            if (a.id == item.id) {
                notifyItemChanged(i)
                break
            }
        }
    }

    fun clear() {
        items.clear()
        // Unlike an empty reset, this leaves zero rows and no placeholder.
        mEmptyType = 0
        notifyDataSetChanged()
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvCategory: TextView = itemView.findViewById(R.id.tv_category)
        var tvName: TextView = itemView.findViewById(R.id.tv_name)
        var tvNum: TextView = itemView.findViewById(R.id.tv_num)
        var tvPrice: TextView = itemView.findViewById(R.id.tv_price)
        var tvAmount: TextView = itemView.findViewById(R.id.tv_amount)
        var tvOuser: TextView = itemView.findViewById(R.id.tv_ouser)
        var tvPuser: TextView = itemView.findViewById(R.id.tv_puser)
        var tvTime: TextView = itemView.findViewById(R.id.tv_time)
    }

    companion object {
        private const val EMPTY_VIEW = 1
    }

}
