/*
 * Shows one row per user's work log in a RecyclerView, listing up to three of that user's entries
 * plus a more control when there are over three. The caller fills the list through resetItems or
 * empties it with clear, and assigns moreListener and logListener to react to taps. The adapter is
 * itself the click listener for every row: onBindViewHolder stores the bound UserWorkLog or
 * WorkLog in each clickable view's tag, and onClick reads that tag back.
 */
package com.albevel.ia.fm.ui.home.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.albevel.ia.R
import com.albevel.ia.fm.ui.manage.vo.UserWorkLog
import com.albevel.ia.fm.ui.manage.vo.WorkLog

class LogRecyclerViewAdapter(private val context: Context) : RecyclerView.Adapter<LogRecyclerViewAdapter.ViewHolder>(), View.OnClickListener {
    private val items = arrayListOf<UserWorkLog>()
    /**
     * Added to the item count and compared with EMPTY_VIEW to pick the view type; at 0 the count
     * equals items.size and the default view type is used.
     */
    private var mEmptyType: Int = 0
    /**
     * Both callbacks default to no-ops, so taps do nothing until the caller assigns them.
     */
    var moreListener: (log: UserWorkLog) -> Unit = {}
    var logListener: (log: WorkLog) -> Unit = {}

    override fun getItemViewType(position: Int): Int = if (mEmptyType == EMPTY_VIEW) EMPTY_VIEW else super.getItemViewType(position)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val logView = LayoutInflater.from(context).inflate(R.layout.item_log, null)
        // Listeners are attached once per inflated view; the data for a tap comes from tags
        // refreshed on every bind, so a recycled view reports the row it currently shows.
        logView.findViewById<View>(R.id.tv_more).setOnClickListener(this)
        logView.findViewById<View>(R.id.ll_log1).setOnClickListener(this)
        logView.findViewById<View>(R.id.ll_log2).setOnClickListener(this)
        logView.findViewById<View>(R.id.ll_log3).setOnClickListener(this)
        return ViewHolder(logView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val log = items[position]
        holder.tvName.text = log.userName
        val size = log.logs.size
        // Example: with 5 logs, entries 0 to 2 are shown plus the more control; with 3 logs, all
        // three are shown and the more control is gone.
        holder.tvMore.visibility = if (size > 3) View.VISIBLE else View.GONE
        holder.tvMore.tag = log

        // Expects each UserWorkLog to hold at least one entry, since the first is read with get(0)
        // on every bind.
        val first = log.logs.get(0)
        // The land label collapses when the name is null or empty, so no blank gap remains.
        holder.tvLand1.visibility = if (first.landName.isNullOrEmpty()) View.GONE else View.VISIBLE
        holder.tvLand1.text = first.landName
        holder.tvItem1.text = first.item
        holder.tvContent1.text = first.content
        holder.tvTime1.text = first.timeText
        holder.tvStatus1.text = first.statusName
        holder.llLog1.tag = first
        // Rows 2 and 3 are set to VISIBLE or GONE on every bind because a recycled holder may
        // still show rows from a user with more entries.
        if (size > 1) {
            val second = log.logs.get(1)
            holder.tvLand2.visibility = if (second.landName.isNullOrEmpty()) View.GONE else View.VISIBLE
            holder.tvLand2.text = second.landName
            holder.tvItem2.text = second.item
            holder.tvContent2.text = second.content
            holder.tvTime2.text = second.timeText
            holder.tvStatus2.text = second.statusName
            holder.llLog2.visibility = View.VISIBLE
            holder.llLog2.tag = second
        } else holder.llLog2.visibility = View.GONE

        if (size > 2) {
            val third = log.logs.get(2)
            holder.tvLand3.visibility = if (third.landName.isNullOrEmpty()) View.GONE else View.VISIBLE
            holder.tvLand3.text = third.landName
            holder.tvItem3.text = third.item
            holder.tvContent3.text = third.content
            holder.tvTime3.text = third.timeText
            holder.tvStatus3.text = third.statusName
            holder.llLog3.visibility = View.VISIBLE
            holder.llLog3.tag = third
        } else holder.llLog3.visibility = View.GONE
    }

    override fun getItemCount(): Int = items.size + mEmptyType

    /**
     * Replaces the whole list and redraws every row; an empty list leaves the adapter with no
     * items.
     */
    fun resetItems(newItems: List<UserWorkLog>) {
        items.clear()
        if (!newItems.isEmpty()) {
            items.addAll(newItems)
        }
        notifyDataSetChanged()
    }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    override fun onClick(view: View?) {
        // The clicked view's id selects the callback, and its tag supplies the data: the user's
        // full record for the more control, a single entry for a row.
        when (view!!.id) {
            R.id.tv_more -> moreListener(view.tag as UserWorkLog)
            R.id.ll_log1 -> logListener(view.tag as WorkLog)
            R.id.ll_log2 -> logListener(view.tag as WorkLog)
            R.id.ll_log3 -> logListener(view.tag as WorkLog)
        }
    }

    /**
     * Every child view is looked up once when the holder is created, so binding does not search
     * the layout again.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var rootView: View = itemView
        var tvName: TextView = itemView.findViewById(R.id.tv_username)
        var tvMore: TextView = itemView.findViewById(R.id.tv_more)
        var llLog1: LinearLayout = itemView.findViewById(R.id.ll_log1)
        var tvItem1: TextView = itemView.findViewById(R.id.tv_item1)
        var tvLand1: TextView = itemView.findViewById(R.id.tv_land1)
        var tvContent1: TextView = itemView.findViewById(R.id.tv_content1)
        var tvTime1: TextView = itemView.findViewById(R.id.tv_time1)
        var tvStatus1: TextView = itemView.findViewById(R.id.tv_status1)

        var llLog2: LinearLayout = itemView.findViewById(R.id.ll_log2)
        var tvItem2: TextView = itemView.findViewById(R.id.tv_item2)
        var tvLand2: TextView = itemView.findViewById(R.id.tv_land2)
        var tvContent2: TextView = itemView.findViewById(R.id.tv_content2)
        var tvTime2: TextView = itemView.findViewById(R.id.tv_time2)
        var tvStatus2: TextView = itemView.findViewById(R.id.tv_status2)

        var llLog3: LinearLayout = itemView.findViewById(R.id.ll_log3)
        var tvItem3: TextView = itemView.findViewById(R.id.tv_item3)
        var tvLand3: TextView = itemView.findViewById(R.id.tv_land3)
        var tvContent3: TextView = itemView.findViewById(R.id.tv_content3)
        var tvTime3: TextView = itemView.findViewById(R.id.tv_time3)
        var tvStatus3: TextView = itemView.findViewById(R.id.tv_status3)
    }

    companion object {
        /**
         * getItemViewType returns this value for every position while mEmptyType equals it.
         */
        private val EMPTY_VIEW = 1
    }
}
