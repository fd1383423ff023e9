/*
 * A RecyclerView adapter that shows FmAccount records in one of nine layouts, chosen by a tab
 * index. It keeps a running float total of the records' amounts, and it shows a single placeholder
 * row when a reset leaves no records. resetItems replaces the list and recomputes the total from
 * zero, appendItems adds to both, and clear drops the rows without touching the total; each ends
 * with notifyDataSetChanged. Taps on a row's container reach the setListener callback through
 * onClick, using the record that binding stored as the container's tag.
 */
package com.albevel.ia.fm.ui.account.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.albevel.ia.R
import com.albevel.ia.comp.holder.EmptyHolder
import com.albevel.ia.fm.ui.account.vo.FmAccount

class AccountAdapter(private val context: Context, tabIndex: Int) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {

    companion object {
        /**
         * Because this flag equals 1, getItemCount adds exactly one placeholder row while it is
         * active.
         */
        private const val EMPTY_VIEW = 1
    }

    var index = tabIndex
    /**
     * Holds either 0 or EMPTY_VIEW and serves both as the view type switch and as an extra row
     * count.
     */
    private var mEmptyType = 0

    var amount: Float = 0f
        private set(v) {
            field = v
        }
    /**
     * The property getter already has the JVM name getAmount, so this function needs a different
     * JVM name to avoid a signature clash.
     */
    @JvmName("getAmountSum") fun getAmount() = amount

    private val items: MutableList<FmAccount> = ArrayList()

    /**
     * Starts as a no-op, so a tap before setListener is called does nothing.
     */
    private var listener: (FmAccount) -> Unit = { _ -> }
    fun setListener(l: (FmAccount) -> Unit) { listener = l }

    override fun getItemViewType(position: Int): Int {
        // While the placeholder is active the item list is empty, so every position gets the empty
        // type.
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
        val v = LayoutInflater.from(context).inflate(R.layout.item_account, null)

        //绑定事件
        v.findViewById<View>(R.id.ll_container).setOnClickListener(this)
        // Each created view shares this adapter as its click handler, and the record is read from
        // the tag at click time, so recycled views report their current record.
        return MyViewHolder(v)
    }

    override fun getItemCount(): Int {
        // For example, 3 records give 3 rows, and after resetItems with an empty list it is 0 + 1
        // = 1 placeholder row.
        return items.size + mEmptyType
    }

    override fun onClick(v: View?) {
        // The tag read here was set in onBindViewHolder.
        val tag = v!!.tag
        if (v.id == R.id.ll_container) {
            listener
                .invoke(tag as FmAccount)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is EmptyHolder) {
            return
        }
        holder as MyViewHolder

        val item = items[position]
        holder.root.tag = item
        try {
            // Tabs 0–2, 7 and 8 prefix the amount with a minus sign and tabs 3–6 with a plus sign.
            // Tabs 0–4 show payTime and tabs 5–8 show ctime. Any other index leaves the row's text
            // untouched.
            when (index) {
                0   -> {
                    holder.tvTitle.text = item.name
                    holder.tvDate.text = item.payTime
                    holder.tvNum.text = item.num.toString()
                    holder.tvMu.text = item.mu
                    holder.tvAmount.text = "- ${item.amount}"
                    holder.tvDateTitle.text = "付款日期"
                }
                1  -> {
                    holder.tvTitle.text = item.content
                    holder.tvDate.text = item.payTime
                    holder.tvAmount.text = "- ${item.amount}"
                    holder.tvDateTitle.text = "付款日期"
                }
                2   -> {
                    holder.tvTitle.text = item.content
                    holder.tvDate.text = item.payTime
                    holder.tvDateTitle.text = "付款日期"

                    holder.tvAmount.text = "- ${item.amount}"
                }
                3 -> {
                    holder.tvTitle.text = item.product
                    holder.tvDate.text = item.payTime
                    holder.tvNum.text = item.num.toString()
                    holder.tvMu.text = item.mu.toString()
                    holder.tvDateTitle.text = "收款日期"
                    holder.tvAmount.text = "+${item.amount}"
                }
                4 -> {
                    holder.tvTitle.text = item.content
                    holder.tvDateTitle.text = "收款日期"
                    holder.tvDate.text = item.payTime
                    holder.tvAmount.text = "+ ${item.amount}"
                }
                5 -> {
                    holder.tvTitle.text = item.product + " " + item.num + " " + item.mu
                    holder.tvDateTitle.text = "记账日期: "
                    holder.tvDate.text = item.ctime
                    holder.tvAmount.text = "+ ${item.amount}"
                }
                6 -> {
                    holder.tvTitle.text = item.content
                    holder.tvDateTitle.text = "记账日期: "
                    holder.tvDate.text = item.ctime
                    holder.tvAmount.text = "+ ${item.amount}"
                }
                7 -> {
                    holder.tvTitle.text = item.product
                    holder.tvNum.text = item.num.toString()
                    holder.tvMu.text = item.mu.toString()
                    holder.tvDateTitle.text = "记账日期: "
                    holder.tvDate.text = item.ctime
                    holder.tvAmount.text = "- ${item.amount}"
                }
                8 -> {
                    holder.tvTitle.text = item.content
                    holder.tvAmount.text = "- ${item.amount}"
                    holder.tvDateTitle.text = "记账日期: "
                    holder.tvDate.text = item.ctime
                }
            }
        } catch (e: Exception) {
            // A failure partway through binding is logged, and the row keeps whatever text was
            // already set.
            Log.e("LandRecyclerViewAdapter", "加载台账出错", e)
        }
    }

    fun appendItems(newItems: ArrayList<FmAccount>) {
        items.addAll(newItems)
        // An empty append leaves the placeholder state as it was.
        if (newItems.isNotEmpty()) mEmptyType = 0
        for (item in newItems) {
            // The records were already added above, so a null amount throws with the list grown,
            // the total partly summed and no refresh. Amounts of 1.5 and 2 add 3.5.
            amount += item.amount?.toFloat() ?: throw NullPointerException()
        }
        // 重新刷新数据
        notifyDataSetChanged()
    }

    fun resetItems(newItems: ArrayList<FmAccount>) {
        // The total is rebuilt before the list changes, so a null amount throws while the old rows
        // are still in place.
        amount = 0f
        for (item in newItems) {
            amount += item.amount?.toFloat() ?: throw NullPointerException()
        }
        items.clear()

        if (newItems.isNotEmpty()) {
            mEmptyType = 0
            items.addAll(newItems)
        } else {
            mEmptyType = EMPTY_VIEW
        }

        notifyDataSetChanged()
    }

    fun clear() {
        items.clear()
        // The total is not reset, so getAmount keeps returning the previous sum until the next
        // resetItems.
        mEmptyType = 0
        notifyDataSetChanged()
    }

    /**
     * Looks up its child views once, when the row is created, so binding does no view lookups.
     */
    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var root: LinearLayout = itemView.findViewById(R.id.ll_container)
        var tvTitle: TextView = itemView.findViewById(R.id.tv_title)
        var tvNum: TextView = itemView.findViewById(R.id.tv_num)
        var tvMu: TextView = itemView.findViewById(R.id.tv_mu)

        var tvDate: TextView = itemView.findViewById(R.id.tv_date)
        var tvAmount: TextView = itemView.findViewById(R.id.tv_amount)
        var tvDateTitle: TextView = itemView.findViewById(R.id.tv_date_title)
    }
}
