/*
 * Keeps an in-memory list of D112 items and shows each one as an item_d112 row in the given
 * RecyclerView, with rows numbered from 1. The constructor attaches the adapter to that
 * RecyclerView, so callers only create it and then change the list through append, insert,
 * removeAt, clear or reset. Each of those methods redraws the whole view. Each bound row's root
 * layout carries its item as a tag, and a tap on that layout reads the tag back and passes the
 * item to listener.
 */
package com.albevel.ia.comp.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.albevel.ia.R
import com.albevel.ia.data.api.D112

class D112RecyclerViewAdapter<T : D112>(private var context: Context, private val parent : RecyclerView, var listener: (T)-> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {

    /**
     * Backing list for onBindViewHolder and getItemCount. It is public, so changes made to it
     * directly only show up after a notify call.
     */
    val items = arrayListOf<T>()

    var onDeleted: (D112RecyclerViewAdapter<T>, T) -> Unit ={_,_->}

    /**
     * Runs during construction, so the RecyclerView already has its layout manager and this
     * adapter before any item is added.
     */
    init {
        parent.layoutManager = RecyclerLinearLayoutManager(context)
        parent.adapter = this
    }

    fun append(item: T) {
        this.items.add(item)
        notifyDataSetChanged()
    }

    fun clear() {
        this.items.clear()
        notifyDataSetChanged()
    }

    fun removeAt(position: Int) {
        this.items.removeAt(position)
        notifyDataSetChanged()
    }

    /**
     * i must lie in 0..size. For example, with 3 items insert(3, x) appends, while insert(4, x)
     * throws IndexOutOfBoundsException.
     */
    fun insert(i: Int, item: T) {
        this.items.add(i, item)
        notifyDataSetChanged()
    }

    fun reset(newItems: List<T>) {
        this.items.clear()
        this.items.addAll(newItems)
        notifyDataSetChanged()
    }

    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var root : LinearLayout = itemView.findViewById(R.id.ll_item)
        var tvNo: TextView = itemView.findViewById(R.id.tv_no)
        var tvType: TextView = itemView.findViewById(R.id.tv_type)
        var tv: TextView = itemView.findViewById(R.id.tv)
        var tv1: TextView = itemView.findViewById(R.id.tv1)
        var tv2: TextView = itemView.findViewById(R.id.tv2)
    }

    // 创建新View，被LayoutManager所调用
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_d112, null)
        view.findViewById<LinearLayout>(R.id.ll_item).setOnClickListener (this)
        return MyViewHolder(view)
    }

    override fun onClick(v: View?) {
        if(v!!.id == R.id.ll_item) {
            // The tag holds the item bound in onBindViewHolder, so the listener receives that
            // row's current item. The full refresh afterwards redraws any rows the listener
            // changed.
            listener(v.tag as T)
            notifyDataSetChanged()
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holder = holder as MyViewHolder
        val d = items[position]
        holder.root.tag = d
        // Display numbers are one-based: position 0 shows "1".
        holder.tvNo.text = (position + 1).toString()
        holder.tvType.text = d.t_
        holder.tv.text = d.d_
        holder.tv1.text = d.d1_
        holder.tv2.text = d.d2_
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
