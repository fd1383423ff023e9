/*
 * Binds a list of forecast items to rows that show the date, one text line with the temperature
 * range, wind and rainfall, and a condition icon. The icon for each row is loaded from assets by
 * its day condition code through Root.getImageFromAssetsFile. resetItems swaps in a new list and
 * redraws every row. Any failure during binding is logged, and the row keeps whatever was already
 * set.
 */
package com.albevel.ia.fm.ui.home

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
import com.albevel.ia.app.Root
import com.albevel.ia.vo.ForecastItem

class ForecastAdapter(
        private val context: Context,
        private var items: List<ForecastItem>):
        RecyclerView.Adapter<ForecastAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_forecast, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        try {
            holder.tvDate.text = item.date
            // For example, tmp_min 12 and tmp_max 20 give 温度：12~20°. A null field appears as the
            // text null.
            holder.tvInfo.text = ("温度：" + item.tmp_min + "~" + item.tmp_max + "°"
                    + "   风力：" + item.wind_sc + "级" + "    降雨量：" + item.pcpn)
            var bmp: Bitmap? = null
            // Only a non-empty code triggers an asset lookup; a code c reads weather/img/c.png.
            if (item.cond_code_d != null && !item.cond_code_d.isNullOrEmpty()) {
                bmp = Root.getImageFromAssetsFile(context.assets,
                        "weather/img/" + item.cond_code_d + ".png")
            }
            if (bmp != null) {
                holder.ivCond.setImageBitmap(bmp)
            } else {
                // Clearing the image stops a recycled row from showing the previous item's icon
                // when this item has none.
                holder.ivCond.setImageDrawable(null)
            }
        }catch (e: Exception){
            // Errors are logged under the tag FORECAST instead of being thrown, so one bad item
            // does not stop the list.
            Log.e("FORECAST","天气预报初始化出错",e)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }
    /**
     * Replaces the list reference and refreshes everything, so every visible row binds again.
     */
    fun resetItems(newItems: List<ForecastItem>){
        this.items = newItems
        notifyDataSetChanged()
    }


    /**
     * 天气预报item布局
     * @property tvDate 日期textview
     * @property tvInfo 天气内容显示textview
     * @property ivCond 天气图标imageview
     */
    inner class ViewHolder: RecyclerView.ViewHolder {
        var tvDate: TextView
        var tvInfo: TextView
        var ivCond: ImageView
        constructor(itemView: View):super(itemView){
            tvDate = itemView.findViewById(R.id.forecast_date)
            tvInfo = itemView.findViewById(R.id.forecast_info)
            ivCond = itemView.findViewById(R.id.forecast_cond)
        }
    }
}
