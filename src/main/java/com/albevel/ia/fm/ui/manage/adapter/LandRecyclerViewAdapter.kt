/*
 * Lists Land records, showing each one's name and an image, and reports taps on a row's image to a
 * callback the caller supplies. resetItems replaces the whole list and clear empties it, and both
 * redraw every row. The click handler is attached once, when a row is created. It reads the Land
 * from the image view's tag, and onBindViewHolder refreshes that tag on every bind, so a recycled
 * row reports the land it currently shows.
 */
package com.albevel.ia.fm.ui.manage.adapter

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.albevel.ia.R
import com.albevel.ia.app.Api
import com.albevel.ia.data.model.Land

class LandRecyclerViewAdapter(private val context: Context) : RecyclerView.Adapter<LandRecyclerViewAdapter.ViewHolder>() {

    private val items: ArrayList<Land>

    /**
     * Called with the bound Land when its image is tapped. It defaults to a no-op, so taps before
     * a caller assigns it are ignored.
     */
    var listener: (Land) -> Unit = {}

    init {
        items = ArrayList()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.item_land, null)
        view.findViewById<View>(R.id.iv_img).setOnClickListener { v ->
            if (v?.tag != null) {
                listener.invoke(v.tag as Land)
            }
        }
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.ivImg.tag = item
        try {
            holder.tvName.text = item.name
            // Uses pic first and falls back to map. When both are null, the placeholder drawable
            // is set, which also replaces any image a recycled row still showed.
            val img = item.pic ?: item.map
            if (img != null) {
                Api.loadImage(holder.ivImg, img, Bitmap.CompressFormat.JPEG)
            } else {
                holder.ivImg.setImageResource(R.drawable.image_none)
            }
        } catch (e: Exception) {
            Log.e("LandRecyclerViewAdapter", "展示地块列表出错", e)
        }
    }

    override fun getItemCount(): Int {
        return this.items.size
    }

    fun resetItems(newItems: List<Land>) {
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

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvName: TextView = itemView.findViewById(R.id.tv_text)
        var ivImg: ImageView = itemView.findViewById(R.id.iv_img)

    }
}
