/*
 * Shows Field records in a RecyclerView, or a single placeholder row when a reset supplies no
 * data. resetItems replaces the backing list and sets mEmptyType, which getItemCount adds to the
 * size and getItemViewType checks, so the row count, the view type and the holder kind stay in
 * step. Each row's ll_item view uses the adapter as its click listener, and a tap reaches the
 * onClick callback with the Field stored in that view's tag during binding.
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
import com.albevel.ia.fm.ui.manage.vo.Field

/**
 * 田块列表适配器
 */
class FieldRecyclerViewAdapter(private var context: Context,
                               private var onClick: (Field) -> Unit = {}) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {
    companion object {
        /**
         * View type for the placeholder row, and also the amount added to the item count, so its
         * value of 1 yields exactly one placeholder row.
         */
        private const val EMPTY_VIEW = 1
    }
    // Holds either 0 or EMPTY_VIEW. An empty reset gives a count of 0 + 1 = 1 placeholder row,
    // while three items give 3 + 0.
    private var mEmptyType = 0
    private var items: ArrayList<Field> = ArrayList()

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvTitle: TextView = itemView.findViewById(R.id.tv_title)
        var tvSubTitle: TextView = itemView.findViewById(R.id.tv_subtitle)
        var tvT1: TextView = itemView.findViewById(R.id.tv_t1)
        var tvT2: TextView = itemView.findViewById(R.id.tv_t2)
        var tvUser: TextView = itemView.findViewById(R.id.tv_user)
        var rootView = itemView.findViewById<View>(R.id.ll_item)
    }

    override fun getItemViewType(position: Int): Int {
        // While the placeholder flag is set, every position reports EMPTY_VIEW. Otherwise the
        // default type 0 applies, which leads onCreateViewHolder to a MyViewHolder.
        return  if (mEmptyType == EMPTY_VIEW) {
            EMPTY_VIEW
        } else {
            super.getItemViewType(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == EMPTY_VIEW) {
            EmptyHolder.create(context)
        } else {
            val holderView = LayoutInflater.from(context).inflate(R.layout.item_field, null)
            // The listener is attached once per created view, so rebinding only has to refresh the
            // tag.
            holderView.findViewById<View>(R.id.ll_item).setOnClickListener(this)
            MyViewHolder(holderView)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is EmptyHolder) {
            return
        }
        val myHolder = holder as MyViewHolder
        val t = items[position]
        // The tag carries the bound Field so onClick can recover it without looking up a position.
        myHolder.rootView.tag = t
        myHolder.tvTitle.text = t.farmName + " - " + t.landName
        myHolder.tvSubTitle.text = t.cropName
        // tagText is shown when present, and result only when tagText is null.
        myHolder.tvT1.text = t.tagText ?: t.result
        myHolder.tvT2.text = t.time
        myHolder.tvUser.text = t.userName
    }

    override fun getItemCount(): Int {
        return items.size + mEmptyType
    }

    fun resetItems(newItems: List<Field>) {
        this.items.clear()
        if (newItems.isNotEmpty()) {
            mEmptyType = 0
            this.items.addAll(newItems)
        } else {
            mEmptyType = EMPTY_VIEW
        }
        notifyDataSetChanged()
    }

    // Unlike resetItems with an empty list, this leaves the count at 0, so no placeholder is
    // shown.
    fun clear() {
        this.items.clear()
        mEmptyType = 0
        notifyDataSetChanged()
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.ll_item -> {
                onClick(v.tag as Field)
            }
        }
    }
}
