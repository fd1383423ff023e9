/*
 * Shows a list of items of type T in a RecyclerView, with three text fields per row and no
 * numbering. Building the adapter attaches it to the given RecyclerView along with a linear layout
 * manager. Binding puts each row's item in the row's tag, and the click handlers read the tag
 * back. A tap passes the item to listener. When longDel is true, a long press also removes the
 * item from items and refreshes the list.
 */
package com.albevel.ia.comp.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.albevel.ia.R
import com.albevel.ia.data.api.D12

class D12RecyclerViewAdapter<T : D12>(private val context: Context,
                                      private val parent: RecyclerView,
                                      private val longDel: Boolean = false,
                                      var listener: (T) -> Unit)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Backing list shown by the adapter; edit it through the methods below so that a refresh
     * follows.
     */
    val items = ArrayList<T>()

    init {
        parent.layoutManager = RecyclerLinearLayoutManager(context)
        parent.adapter = this
    }

    fun append(item: T) {
        items += item
        notifyDataSetChanged()
    }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    fun removeAt(position: Int) {
        items.removeAt(position)
        notifyDataSetChanged()
    }

    fun insert(i: Int, item: T){
        items.add(i, item)
        notifyDataSetChanged()
    }

    fun reset(newItems: List<T>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_d12, null)
        val llRoot = view.findViewById<android.view.View>(R.id.ll_item)
        // The tag is read at click time, so a recycled view reports whichever item is bound to it
        // at that moment.
        llRoot.setOnClickListener { v ->
            @Suppress("UNCHECKED_CAST")
            listener((v.tag as T))
            notifyDataSetChanged()
        }
        if(longDel) {
            // A long press removes the item straight away, without confirmation
            llRoot.isLongClickable = true
            // Unlike a tap, this path calls neither listener nor any removal callback, so the
            // owner sees the removal only by reading items.
            llRoot.setOnLongClickListener { v ->
                @Suppress("UNCHECKED_CAST")
                items.remove((v.tag as T))
                notifyDataSetChanged()
                // Returning true consumes the long press, so the tap listener does not also fire
                // for it.
                true
            }
        }
        return MyViewHolder(view)
    }

    public override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as MyViewHolder
        val d = items[position]
        // Stores the bound item for the tap and long-press handlers set up in onCreateViewHolder.
        holder.root.tag = d
        holder.tv.text = d.d_
        holder.tv1.text = d.d1_
        holder.tv2.text = d.d2_
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Looks up the row's views once per holder, so binding does no view lookups.
     */
    class MyViewHolder(itemView: android.view.View) : RecyclerView.ViewHolder(itemView) {
        var root: LinearLayout
        var tv: TextView
        var tv1: TextView
        var tv2: TextView
        init {
            root = itemView.findViewById(R.id.ll_item)
            tv = itemView.findViewById(R.id.tv)
            tv1 = itemView.findViewById(R.id.tv1)
            tv2 = itemView.findViewById(R.id.tv2)
        }
    }
}
