/*
 * Shows a numbered list of D112 records in a RecyclerView, with a tap action and a confirmed
 * delete on each row. Constructing the adapter installs a layout manager and the adapter itself on
 * the given RecyclerView, so the caller needs no further wiring. Each bind stores the record in
 * the tags of the row and its trash icon. onClick reads the record back from there and either
 * passes it to listener or, once the dialog is confirmed, removes it and calls onDeleted.
 */
package com.albevel.ia.comp.adapter

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.albevel.ia.R
import com.albevel.ia.data.api.D112

class D112DelRecyclerViewAdapter<T : D112>(private val context: Context,
                                           private val parent: RecyclerView,
                                           var listener: (T)-> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {

    val items = ArrayList<T>()
    /**
     * Runs after a confirmed delete, when the record is already gone from items.
     */
    var onDeleted:(D112DelRecyclerViewAdapter<T>,T)-> Unit = { _, _ -> }

    init {
        parent.layoutManager = RecyclerLinearLayoutManager(context)
        parent.adapter = this
    }

    /**
     * Every mutator refreshes the whole list, which also renumbers the index column set in
     * onBindViewHolder.
     */
    fun append(item: T){
        this.items.add(item)
        notifyDataSetChanged()
    }

    fun clear(){
        items.clear()
        notifyDataSetChanged()
    }

    fun removeAt(position: Int){
        items.removeAt(position)
        notifyDataSetChanged()
    }

    fun insert(i: Int, item: T){
        items.add(i, item)
        notifyDataSetChanged()
    }

    fun reset(newItems: List<T>) {
        this.items.clear()
        this.items.addAll(newItems)
        notifyDataSetChanged()
    }

    /**
     * Both clickable views share this adapter as their click listener, and onClick tells them
     * apart by view id.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_d112d, null)
        view.findViewById<View>(R.id.ll_item).setOnClickListener(this)
        view.findViewById<View>(R.id.iv_trash).setOnClickListener(this)
        return MyViewHolder(view)
    }

    override fun onClick(v: View?) {
        when(v!!.id){
            R.id.ll_item -> {
                // listener receives the record tagged on the tapped row. The refresh that follows
                // rebinds every row afterwards.
                listener.invoke(v.tag as T)
                notifyDataSetChanged()
            }
            R.id.iv_trash -> {
                AlertDialog.Builder(context)
                    .setMessage("您确定要删除吗？")
                    .setPositiveButton("确定", DialogInterface.OnClickListener { dialog, which ->
                        val d = v.tag as T
                        // remove drops the first element equal to the tagged record rather than a
                        // position, so it still finds the record if the list shifted while the
                        // dialog was open.
                        items.remove(d)
                        notifyDataSetChanged()
                        onDeleted.invoke(this, d)
                        dialog.dismiss()
                    })
                    .setNegativeButton("取消", DialogInterface.OnClickListener { dialog, which ->
                        dialog.dismiss()
                    }).show()
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holder = holder as MyViewHolder
        val item = items[position]
        holder.root.tag = item
        // Rows are numbered from 1, so position 0 shows "1".
        holder.tvNo.text = (position + 1).toString()
        holder.tvType.text = item.t_
        holder.tv.text = item.d_
        holder.tv1.text = item.d1_
        holder.tv2.text = item.d2_
        holder.ivTrash.tag = item
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var root: LinearLayout
        var tvNo: TextView
        var tvType: TextView
        var tv: TextView
        var tv1: TextView
        var tv2: TextView
        var ivTrash: ImageView

        init {
            root = itemView.findViewById(R.id.ll_item)
            tvNo = itemView.findViewById(R.id.tv_no)
            tvType = itemView.findViewById(R.id.tv_type)
            tv = itemView.findViewById(R.id.tv)
            tv1 = itemView.findViewById(R.id.tv1)
            tv2 = itemView.findViewById(R.id.tv2)
            ivTrash = itemView.findViewById(R.id.iv_trash)
        }
    }
}
