/*
 * Shows stock movement records (WareOpt) in a RecyclerView, with a single placeholder row when an
 * empty list is loaded. resetItems fills the backing list and sets mEmptyType. getItemCount adds
 * that flag to the list size, and getItemViewType uses it to give the placeholder type.
 * onCreateViewHolder and onBindViewHolder then choose EmptyHolder or MyViewHolder by that type.
 * Each row shows category, name, quantity with unit, two user names and a shortened time.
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

//入库出库
class WareOptRecyclerViewAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val items: MutableList<WareOpt>
    /**
     * Holds either 0 or EMPTY_VIEW (1). Because getItemCount adds it to items.size, an empty reset
     * gives exactly one row (0 + 1) and a non-empty one adds nothing.
     */
    private var mEmptyType = 0

    companion object {
        private const val EMPTY_VIEW = 1
    }

    init {
        items = ArrayList()
    }

    override fun getItemViewType(position: Int): Int {
        // The flag is only set while items is empty, so position 0 is the only position asking
        // here.
        return if (mEmptyType == EMPTY_VIEW) {
            EMPTY_VIEW
        } else {
            super.getItemViewType(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == EMPTY_VIEW) {
            return EmptyHolder.create(context)
        }
        val view = LayoutInflater.from(context).inflate(R.layout.item_ware_opt, null)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is EmptyHolder) {
            return
        }
        val mHolder = holder as MyViewHolder
        val item = items[position]
        mHolder.tvCategory.text = item.categoryName
        mHolder.tvName.text = item.name
        mHolder.tvNum.text = "${item.num} ${item.mu}"
        mHolder.tvOuser.text = item.ouserName
        mHolder.tvPuser.text = item.puserName
        var time = item.time ?: item.time
        // A null time becomes empty text, so a recycled row doesn't keep the previous record's
        // time.
        if (time == null) {
            time = ""
        }
        if (time.isNotEmpty()) {

            //年月日 时分秒
            time =
                if (time.length > 10)
                    // Keeps characters 5 to 15, so a value shaped yyyy-MM-dd HH:mm:ss shows as
                    // MM-dd HH:mm. A value longer than 10 but under 16 characters, or non-empty
                    // but under 5, makes substring throw.
                    time.substring(5, 16)
                else
                    "${time.substring(5)} 00:00"
        }
        mHolder.tvTime.text = time
    }

    override fun getItemCount(): Int {
        return items.size + mEmptyType
    }

    /**
     * The list is cleared before the check, so an empty newItems leaves only the placeholder row.
     */
    fun resetItems(newItems: List<WareOpt>) {
        items.clear()
        if (newItems.isNotEmpty()) {
            mEmptyType = 0
            items.addAll(newItems)
        } else {
            mEmptyType = EMPTY_VIEW
        }
        notifyDataSetChanged()
    }

    /**
     * Only notifies the first row with the same id and does not store the passed object, so the
     * row rebinds from the instance already held at that index.
     */
    fun refreshItem(item: WareOpt) {
        for (i in items.indices) {
            if (items[i].id == item.id) {
                notifyItemChanged(i)
                break
            }
        }
    }

    /**
     * Unlike resetItems with an empty list, this resets the flag to 0, so the list shows no rows
     * at all, not even the placeholder.
     */
    fun clear() {
        items.clear()
        mEmptyType = 0
        notifyDataSetChanged()
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvCategory: TextView
        var tvName: TextView
        var tvNum: TextView
        var tvOuser: TextView
        var tvPuser: TextView
        var tvTime: TextView

        init {
            tvCategory = itemView.findViewById(R.id.tv_category)
            tvName = itemView.findViewById(R.id.tv_name)
            tvNum = itemView.findViewById(R.id.tv_num)
            tvOuser = itemView.findViewById(R.id.tv_ouser)
            tvPuser = itemView.findViewById(R.id.tv_puser)
            tvTime = itemView.findViewById(R.id.tv_time)
        }
    }
}
