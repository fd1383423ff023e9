/*
 * Lists sign-in and sign-out records, and shows one placeholder row when a reset leaves the list
 * empty. resetItems and clear refill the backing list and set mEmptyType, and getItemCount and
 * getItemViewType read it to show either one EmptyHolder row or one row per FmSign. The adapter is
 * the click listener for the address and picture views of every record row. Each bind stores the
 * record in those views' tags, so onClick can report which record was tapped and which view was
 * hit.
 */
package com.albevel.ia.fm.ui.manage.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.albevel.ia.R
import com.albevel.ia.comp.holder.EmptyHolder
import com.albevel.ia.data.model.FmSign

class SignRecyclerViewAdapter(
    private val context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {
    private val items: ArrayList<FmSign> = ArrayList()
    // 1 while the list is empty, so a single placeholder row is shown
    private var mEmptyType = 0

    /**
     * The first argument is 0 for an address tap or 1 for a picture tap. The default ignores both.
     */
    var listener: (Int, FmSign) -> Unit = { _, _ -> }

    companion object {
        private const val EMPTY_VIEW = 1
    }

    override fun onClick(v: View?) {
        if (v?.tag != null) {
            val entity = v.tag as FmSign
            when (v.id) {
                R.id.tv_address -> {
                    listener.invoke(0, entity)
                }
                R.id.iv_pic -> {
                    listener.invoke(1, entity)
                }
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        with(LayoutInflater.from(context)) {
            when (viewType) {
                EMPTY_VIEW -> {
                    return EmptyHolder.create(this@SignRecyclerViewAdapter.context)
                }
                else -> {
                    val view = inflate(
                        R.layout.item_sign, null
                    )
                    view.findViewById<View>(R.id.tv_address).setOnClickListener(this@SignRecyclerViewAdapter)
                    view.findViewById<View>(R.id.iv_pic).setOnClickListener(this@SignRecyclerViewAdapter)
                    return MyViewHolder(view)
                }
            }
        }

    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        // The placeholder row has no record behind it, and items is empty while it shows, so
        // indexing items would fail.
        if (holder is EmptyHolder) {
            return
        }
        (holder as MyViewHolder).run {
            val item: FmSign = items[position]
            tvAddress.tag = item
            ivPic.tag = item
            try {
                // Type "2" is shown as a sign-out in orange, and any other value is shown as a
                // sign-in in dark green.
                if (item.type == "2") {
                    tvType.text = "签退"
                    tvType.background = context.getDrawable(R.drawable.btn_circle_orange)
                } else {
                    tvType.text = "签到"
                    tvType.background = context.getDrawable(R.drawable.btn_circle_darkgreen)
                }
                tvUser.text = item.name
                tvAddress.text = item.address
                var time = item.time ?: ""
                // A time of exactly 10 characters gets " 00:00:00" appended. A null time becomes
                // an empty string.
                if (time.length == 10) {
                    time += " 00:00:00"
                }
                tvTime.text = time
            } catch (e: Exception) {
                Log.e("LandRecyclerViewAdapter", "展示签到列表出错", e)
            }

        }
    }

    override fun getItemCount(): Int {
        // Adds the placeholder row: an empty reset gives 0 + 1 = 1 row, and three records give 3 +
        // 0 = 3 rows.
        return items.size + mEmptyType
    }

    override fun getItemViewType(position: Int): Int {
        // While the placeholder is on, every position gets EMPTY_VIEW. Otherwise the default type,
        // 0, is returned, and onCreateViewHolder builds a record row for it.
        return when(mEmptyType) {
            EMPTY_VIEW -> {
                EMPTY_VIEW
            }
            else -> {
                super.getItemViewType(position)
            }
        }
    }

    fun resetItems(newItems: List<FmSign>) {
        items.clear()
        if (!newItems.isEmpty()) {
            mEmptyType = 0
            items.addAll(newItems)
        } else {
            // An empty list turns the placeholder on, whereas clear turns it off and leaves no
            // rows at all.
            mEmptyType = EMPTY_VIEW
        }
        notifyDataSetChanged()
    }

    fun clear() {
        items.clear()
        mEmptyType = 0
        notifyDataSetChanged()
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var root: View = itemView.findViewById(R.id.root)
        var tvType: TextView = itemView.findViewById(R.id.tv_type)
        var tvUser: TextView = itemView.findViewById(R.id.tv_user)
        var tvAddress: TextView = itemView.findViewById(R.id.tv_address)
        var tvTime: TextView = itemView.findViewById(R.id.tv_time)
        var ivPic: ImageView = itemView.findViewById(R.id.iv_pic)

    }
}
