/*
 * Shows Ware records (name, inventory with unit, last time) with per-row in, out, check and delete
 * buttons, plus a placeholder row when an empty list is loaded. Each new row view uses this
 * adapter as its click listener. onBindViewHolder stores the bound Ware in each clickable view's
 * tag, and onClick turns the clicked view's id and tag into an operation code and item for the
 * optional OnOptClickListener. Empty handling works as in the sibling adapter: mEmptyType is added
 * to getItemCount and switches the view type.
 */
package com.albevel.ia.fm.ui.manage.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.albevel.ia.R
import com.albevel.ia.comp.holder.EmptyHolder
import com.albevel.ia.fm.ui.manage.vo.Ware

//仓库
class WareRecyclerViewAdapter(private val context: Context, private val onOptClick: OnOptClickListener?=null) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {
    private val items: MutableList<Ware>
    private var mEmptyType = 0

    companion object {
        private const val EMPTY_VIEW = 1

        /**
         * Codes passed to optClick; OPT_ITEM stands for a click on the row body.
         */
        private const val OPT_ITEM = 0
        private const val OPT_IN = 1
        private const val OPT_OUT = 2
        private const val OPT_CHECK = 3
        private const val OPT_DEL = 4
    }

    init {
        items = ArrayList()
    }

    override fun onClick(v: View?) {
        // Relies on the tag written in onBindViewHolder, so the view must have been bound before
        // it can be clicked.
        val item = v!!.tag as Ware
        // ll_item is not matched below, so it keeps this default, as does any other id.
        var opt = OPT_ITEM
        when (v.id) {
            R.id.btn_in -> opt = OPT_IN
            R.id.btn_out -> opt = OPT_OUT
            R.id.btn_check -> opt = OPT_CHECK
            R.id.btn_del -> opt = OPT_DEL
        }
        // With no listener given, the click is dropped.
        onOptClick?.optClick(opt,item)
    }

    override fun getItemViewType(position: Int): Int {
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
        val view = LayoutInflater.from(context).inflate(R.layout.item_ware, null)

        // Listeners are attached once per created view. Recycled holders keep them, and the tag
        // tells which row was clicked.
        view.findViewById<View>(R.id.ll_item).setOnClickListener(this)
        view.findViewById<View>(R.id.btn_in).setOnClickListener(this)
        view.findViewById<View>(R.id.btn_out).setOnClickListener(this)
        view.findViewById<View>(R.id.btn_check).setOnClickListener(this)
        view.findViewById<View>(R.id.btn_del).setOnClickListener(this)

        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is EmptyHolder) {
            return
        }
        val mHolder = holder as MyViewHolder
        val item = items[position]

        // Tags are rewritten on every bind because holders are recycled; otherwise a click would
        // report the previously bound Ware.
        mHolder.rootView.tag = item
        mHolder.itemView.findViewById<View>(R.id.btn_in).tag = item
        mHolder.itemView.findViewById<View>(R.id.btn_out).tag = item
        mHolder.btnCheck.tag = item
        mHolder.btnDel.tag = item
        mHolder.tvName.text = item.name
        mHolder.tvInventory.text = "${item.inventory} ${item.mu}"

        // The modified time is preferred and the creation time is the fallback; null for both
        // gives empty text.
        var time = item.mtime ?: item.ctime
        if (time == null) {
            time = ""
        }
        if (time.isNotEmpty()) {

            //年月日 时分秒
            time =  if(time.length > 10){
                // Example: a yyyy-MM-dd HH:mm:ss value keeps characters 5 to 15 and shows MM-dd
                // HH:mm. A value of length 11 to 15, or 1 to 4, makes substring throw.
                time.substring(5, 16)
            }else{
                "${time.substring(5)} 00:00"
            }
        }
        mHolder.tvTime.text = time
    }

    override fun getItemCount(): Int {
        return items.size + mEmptyType
    }

    /**
     * Clearing first means an empty newItems leaves just the placeholder row counted by
     * mEmptyType.
     */
    fun resetItems(newItems: List<Ware>) {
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
     * Matches by id and notifies only the first match; the row rebinds from the object already
     * stored, not the one passed in.
     */
    fun refreshItem(item: Ware) {
        for (i in items.indices) {
            if (items[i].id == item.id) {
                notifyItemChanged(i)
                break
            }
        }
    }

    /**
     * Sets the flag to 0, so nothing is shown, not even the placeholder.
     */
    fun clear() {
        items.clear()
        mEmptyType = 0
        notifyDataSetChanged()
    }

    /**
     * Caches the views bound on every pass; btn_in and btn_out are not cached and are looked up in
     * onBindViewHolder.
     */
    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvName: TextView
        var tvInventory: TextView
        var btnCheck: Button
        var btnDel: Button
        var tvTime: TextView
        var rootView: View

        init {
            tvName = itemView.findViewById(R.id.tv_name)
            tvInventory = itemView.findViewById(R.id.tv_inventory)
            btnCheck = itemView.findViewById(R.id.btn_check)
            btnDel = itemView.findViewById(R.id.btn_del)
            tvTime = itemView.findViewById(R.id.tv_time)
            rootView = itemView.findViewById(R.id.ll_item)
        }
    }

    /**
     * Receives one of the OPT_ codes with the Ware whose row was clicked.
     */
    interface OnOptClickListener {
        fun optClick(opt:Int,item: Ware)
    }
}
