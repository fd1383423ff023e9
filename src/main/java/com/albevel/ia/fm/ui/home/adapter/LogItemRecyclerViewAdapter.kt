/*
 * Lists WorkLog entries as rows and passes the tapped row's entry to logListener. Each row's
 * ll_log container uses this adapter as its click listener. onBindViewHolder stores the bound
 * WorkLog in that container's tag, and onClick reads it back. The default logListener ignores
 * clicks.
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
import com.albevel.ia.fm.ui.manage.vo.WorkLog

class LogItemRecyclerViewAdapter(
        private val context: Context,
        private val items:List<WorkLog>,
        private val logListener: (WorkLog) -> Unit = {}):
        RecyclerView.Adapter<LogItemRecyclerViewAdapter.ViewHolder>(),View.OnClickListener{


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(context)
                .inflate(R.layout.item_log_item,null)
        // The listener is attached once per created view, not on every bind; which entry was
        // tapped comes from the tag set during binding.
        v.findViewById<View>(R.id.ll_log).setOnClickListener(this)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.apply {
            // Rebinding overwrites the tag, so a recycled row reports the entry it currently
            // shows.
            llLog.tag = item
            // The land label is hidden when the name is null or empty, so the row collapses its
            // space.
            tvLand.visibility = if(item.landName == null || item.landName?.isEmpty() == true) View.GONE else View.VISIBLE
            tvLand.text = item.landName
            tvItem.text = item.item
            tvContent.text = item.content
            tvTime.text = item.timeText
            tvStatus.text = item.statusName
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onClick(v: View?) {
        when(v!!.id){
            // The cast depends on onBindViewHolder having stored a WorkLog in the tag.
            R.id.ll_log -> logListener(v.tag as WorkLog)
        }
    }


    inner class ViewHolder : RecyclerView.ViewHolder {
        /**
         * Holds the inflated row view itself, alongside its looked-up children.
         */
        var rootView: View
        var llLog: LinearLayout
        var tvItem: TextView
        var tvLand: TextView
        var tvContent: TextView
        var tvTime: TextView
        var tvStatus: TextView
        constructor(itemView: View):super(itemView){
            rootView = itemView
            llLog = itemView.findViewById(R.id.ll_log)
            tvItem = itemView.findViewById(R.id.tv_item)
            tvLand = itemView.findViewById(R.id.tv_land)
            tvContent = itemView.findViewById(R.id.tv_content)
            tvTime = itemView.findViewById(R.id.tv_time)
            tvStatus = itemView.findViewById(R.id.tv_status)
        }
    }
}
