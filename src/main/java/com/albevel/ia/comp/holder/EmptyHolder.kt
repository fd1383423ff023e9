/*
 * Builds a RecyclerView row from the item_empty layout and exposes its one image view.
 */
package com.albevel.ia.comp.holder

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.albevel.ia.R

class EmptyHolder(itemView: View):RecyclerView.ViewHolder(itemView) {

    var ivImg: ImageView = itemView.findViewById(R.id.iv_img)

    companion object {
        fun create(context: Context): RecyclerView.ViewHolder {
            // With a null parent, the root's XML layout params are dropped, so the RecyclerView
            // supplies its own defaults.
            val view = LayoutInflater.from(context).inflate(R.layout.item_empty, null)
            return EmptyHolder(view)
        }
    }

}
