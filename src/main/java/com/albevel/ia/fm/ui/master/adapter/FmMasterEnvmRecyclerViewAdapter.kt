/*
 * Shows a list of Envm stations as rows with name, last time, picture and weather and soil
 * readings. resetItems and clear replace the backing list and redraw every row. Binding stores
 * each row's Envm in the tags of its play button and container. The adapter itself is the click
 * listener for both views, reads the tag back and passes the item to the constructor callback with
 * a type code.
 */
package com.albevel.ia.fm.ui.master.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.albevel.ia.R
import com.albevel.ia.app.Api
import com.albevel.ia.data.vo.Envm

class FmMasterEnvmRecyclerViewAdapter(private val context: Context,
                                      private val onClick: (type: Int, item: Envm) -> Unit = {type: Int, item: Envm ->}
) : RecyclerView.Adapter<FmMasterEnvmRecyclerViewAdapter.ViewHolder>(),
                                        View.OnClickListener{
    private val items: ArrayList<Envm> = ArrayList()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
     return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_fm_master_envm, null).apply {
         // Listeners are attached once when the view is created; because the item comes from the
         // tag set in onBindViewHolder, a recycled row reports its current item.
         findViewById<ImageView>(R.id.btn_play).setOnClickListener(this@FmMasterEnvmRecyclerViewAdapter)
         findViewById<LinearLayout>(R.id.container).setOnClickListener(this@FmMasterEnvmRecyclerViewAdapter)
     })
    }
    // type 0: play button, type 1: item container
    override fun onClick(v: View?) {
        // A view whose tag is still null is ignored, and ids other than the two below fall through
        // without a call.
        if(v != null && v.tag != null){
            when(v.id){
                R.id.container -> {
                    onClick.invoke(1,v.tag as Envm)
                }
                R.id.btn_play -> {
                    onClick.invoke(0,v.tag as Envm)
                }
            }
        }
    }
    inner class ViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView) {
        var rootView: View = itemView
        var tvLandName: TextView = itemView.findViewById(R.id.tv_land_name)
        var tvLastTime: TextView = itemView.findViewById(R.id.tv_last_time)
        var pic: ImageView = itemView.findViewById(R.id.iv_pic)
        var btnPlay: ImageView = itemView.findViewById(R.id.btn_play)
        var llContainer:LinearLayout=itemView.findViewById(R.id.container)
        var tv_temp:TextView = itemView.findViewById(R.id.tv_temp)
        var tv_humi:TextView = itemView.findViewById(R.id.tv_humi)
        var tv_windp:TextView = itemView.findViewById(R.id.tv_windp)
        var tv_acc_temp:TextView = itemView.findViewById(R.id.tv_acc_temp)
        var tv_rain:TextView = itemView.findViewById(R.id.tv_rain)
        var tv_soil_temp:TextView = itemView.findViewById(R.id.tv_soil_temp)
        var tv_soil_humi:TextView = itemView.findViewById(R.id.tv_soil_humi)
        var tv_soil_n:TextView = itemView.findViewById(R.id.tv_soil_n)
        var tv_soil_p:TextView = itemView.findViewById(R.id.tv_soil_p)
        var tv_soil_k:TextView = itemView.findViewById(R.id.tv_soil_k)


    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.rootView.tag = item
        holder.btnPlay.tag = item
        holder.llContainer.tag = item
        // The shown number is one-based, e.g. position 0 with landName "A" and name "B" gives "1.
        // A-B".
        holder.tvLandName.text = "${position+1}. "+ item.landName +"-" + item.name
        // A null stime is shown as "~".
        holder.tvLastTime.text = item.stime?:"~"
        if(item.pic.isNullOrEmpty())
            holder.pic.setImageDrawable(null) // 复用的行不留上一站的图片
        else
            Api.loadImage(holder.pic, item.pic!!)
        holder.tv_temp.text = item.weatherTemp
        holder.tv_humi.text=item.weatherHumi
        holder.tv_windp.text=item.windPow
        // Unlike the other readings, accTemp gets the ℃ unit added here.
        holder.tv_acc_temp.text="${item.accTemp} ℃"
        holder.tv_soil_temp.text=item.soilTemp
        holder.tv_soil_humi.text=item.soilHumi
        holder.tv_rain.text=item.rain
        holder.btnPlay.tag = item
    }

    override fun getItemCount(): Int {
        return items.size
    }
    // Clearing first makes the list an exact replacement rather than an append; an empty newItems
    // leaves the list empty before every row is redrawn.
    fun resetItems(newItems:List<Envm>){
        items.clear()
        if (newItems.isNotEmpty())
            items.addAll(newItems)
        notifyDataSetChanged()
    }
    fun clear(){
        items.clear()
        notifyDataSetChanged()
    }
}
