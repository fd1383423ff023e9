/*
 * Shows a list of items of type T in a RecyclerView, with each row numbered from 1 and showing
 * three text fields and a trash icon. Building the adapter installs a linear layout manager on the
 * given RecyclerView and attaches itself, so the caller needs no further setup. onBindViewHolder
 * puts the bound item in the tag of both the row and the trash icon. The single onClick handler
 * reads that tag back and either passes the item to listener or, once the user confirms a dialog,
 * removes it from items and reports it through onDeleted. Every change to items is followed by a
 * full notifyDataSetChanged.
 */
package com.albevel.ia.comp.adapter

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.albevel.ia.R
import com.albevel.ia.data.api.D12

class D12DelRecyclerViewAdapter<T : D12>(private val context: Context,
                                         private val parent: RecyclerView,
                                         var listener: (T) -> Unit)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>(), android.view.View.OnClickListener {

    /**
     * Backing list read directly by getItemCount and onBindViewHolder, so editing it from outside
     * without a notify call leaves the list on screen stale.
     */
    val items = ArrayList<T>()
    /**
     * Runs after a confirmed delete with this adapter and the removed item; the default does
     * nothing.
     */
    var onDeleted: (D12DelRecyclerViewAdapter<T>, T) -> Unit = { _, _ -> }

    /**
     * Runs during construction, so the list is attached and live as soon as the adapter exists.
     */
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

    /**
     * Throws IndexOutOfBoundsException unless position is in 0 until items.size.
     */
    fun removeAt(position: Int) {
        items.removeAt(position)
        notifyDataSetChanged()
    }

    /**
     * i may equal items.size, which appends; any larger index throws.
     */
    fun insert(i: Int, item: T){
        items.add(i, item)
        notifyDataSetChanged()
    }

    /**
     * Copies the elements of newItems into items, so later changes to the passed list do not show
     * up here.
     */
    fun reset(newItems: List<T>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_d12d, null)
        // The adapter itself handles clicks on both views, and onClick tells them apart by view
        // id.
        view.findViewById<android.view.View>(R.id.ll_item).setOnClickListener(this)
        view.findViewById<android.view.View>(R.id.iv_trash).setOnClickListener(this)
        return MyViewHolder(view)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.ll_item -> {
                @Suppress("UNCHECKED_CAST")
                listener((v.tag as T))
                // The full refresh after listener shows, in every row, any change the listener
                // made to the items.
                notifyDataSetChanged()
            }
            R.id.iv_trash -> {
                AlertDialog.Builder(context)
                        .setMessage("您确定要删除吗？")
                        .setPositiveButton("确定") { dialogInterface, _ ->
                            @Suppress("UNCHECKED_CAST")
                            val d: T = v.tag as T
                            // Removes the first element equal to d, not a position; if d is no
                            // longer in items, nothing is removed but onDeleted still runs.
                            items.remove(d)
                            notifyDataSetChanged()
                            // Called after the list is updated, so the callback already sees items
                            // without d.
                            onDeleted(this, d)
                            dialogInterface.dismiss()
                        }
                        .setNegativeButton("取消") { dialogInterface, _ ->
                            dialogInterface.dismiss()
                        }.show()
            }
        }
    }

    public override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as MyViewHolder
        val d = items[position]
        holder.root.tag = d
        // Shows the 1-based position, e.g. position 0 shows "1"; since every change refreshes all
        // rows, the numbers close up after a deletion.
        holder.tvNo.text = (position + 1).toString()
        holder.tv.text = d.d_
        holder.tv1.text = d.d1_
        holder.tv2.text = d.d2_
        // The trash icon carries the same item, so a confirmed delete removes this row's item.
        holder.ivTrash.tag = d
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class MyViewHolder(itemView: android.view.View) : RecyclerView.ViewHolder(itemView) {
        var root: LinearLayout = itemView.findViewById(R.id.ll_item)
        var tvNo: TextView = itemView.findViewById(R.id.tv_no)
        var tv: TextView = itemView.findViewById(R.id.tv)
        var tv1: TextView = itemView.findViewById(R.id.tv1)
        var tv2: TextView = itemView.findViewById(R.id.tv2)
        var ivTrash: ImageView = itemView.findViewById(R.id.iv_trash)
    }
}
