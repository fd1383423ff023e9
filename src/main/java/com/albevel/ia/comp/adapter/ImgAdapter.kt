/*
 * Shows Img entries as rows with an optional title and a picture. A picture is either loaded
 * remotely by its pic id or decoded from a local uri. Options controls long-press deletion, title
 * hiding and a delete callback. The adapter itself is the click and long-click listener for every
 * row. Each holder registers it once, and each bind stores the row's Img in the root view's tag.
 * Long press removes the image from items, redraws, and then reports it through onDelete.
 */
package com.albevel.ia.comp.adapter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.albevel.ia.R
import com.albevel.ia.app.Api
import com.albevel.ia.app.Root
import com.albevel.ia.data.model.Img

import java.io.InputStream

class ImgAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>,View.OnClickListener,View.OnLongClickListener{
    val items = arrayListOf<Img>()
    private var context: Context
    private var listener:(Img)->Unit = {}
    /**
     * deletable is read only when a holder is created, but hideTitle is read on every bind.
     */
    private var options:Options

    class Options{
        var deletable = false
        var hideTitle = false
        var height = 0
        var onDelete:(Img)->Unit = {}
    }

    constructor(
        context: Context,
        options: Options,
        listener:(Img)->Unit = {}
    ) {
        this.context = context
        this.options = options
        this.listener = listener
    }

    constructor(context: Context,
                options: Options,
                ids:List<String>,
                listener:(Img)->Unit = {}):this(context, options, listener) {
        // The map is used only for its side effect: one Img per id, kept in the order of ids.
        ids.map {
            items.add(Img(it))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_img, null)
        return MyViewHolder(view)
    }

    override fun onClick(v: View?) {
        // The id check limits handling to the row root registered in MyViewHolder; other views are
        // ignored.
        if(v!!.id == R.id.ll_item) {
            // The tag is the Img stored by onBindViewHolder for this row.
            listener(v.tag as Img)
            notifyDataSetChanged()
        }
    }

    override fun onLongClick(v: View?): Boolean {
        if(v!!.id == R.id.ll_item){
            val img = v.tag as Img
            // Removal is by value and happens before onDelete runs, so the callback sees a list
            // that no longer holds the image.
            items.remove(img)
            notifyDataSetChanged()
            options.onDelete(img)
            return true // 长按已删除，松手时不再触发点击
        }
        return false
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as MyViewHolder
        items[position].let{
            holder.root.tag = it
            if(options.hideTitle)
                holder.tvText.visibility = View.GONE
            else
                holder.tvText.text = it.title
            // A remote pic takes precedence over uri. The uri is then overwritten with the server
            // address plus the current session, so later reads of uri give the remote location.
            if(it.pic!=null) {
                Api.loadImage(holder.ivImg, it.pic!!, Bitmap.CompressFormat.JPEG)
                it.uri = Uri.parse("${Root.BASE_URI}/jpg/${it.pic}?IA_SESSION=${Root.user.session}")
            }
            else if(it.uri!=null){
                //bit map
                var ist: InputStream? = null
                // A local uri is opened through the content resolver and decoded. The bitmap is
                // kept on the Img and shown.
                try {
                    ist = context.contentResolver.openInputStream(it.uri!!)
                    it.bitmap = BitmapFactory.decodeStream(ist)
                    holder.ivImg.setImageBitmap(it.bitmap);
                } catch (e: Exception) {
                }finally {
                    // The stream is closed on both success and failure, and only if it was opened.
                    ist?.close()
                }
            }
        }
    }

    /**
     * This replaces the whole contents in one step, with a single redraw.
     */
    fun resetItems(newItems: List<Img>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    fun append(item: Img) {
        items.add(item)
        notifyDataSetChanged()
    }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    fun removeAt(position: Int) {
        items.removeAt(position)
        notifyDataSetChanged()
    }

    fun insert(i:Int,item: Img){
        items.add(i,item)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var root:View = itemView.findViewById<View>(R.id.ll_item)!!
        var tvText: TextView = itemView.findViewById(R.id.tv_text)
        var ivImg: ImageView = itemView.findViewById(R.id.iv_img)
        init {
            // Listener wiring happens once per holder, not on each bind. Deletion is enabled only
            // if options.deletable was true when this holder was built.
            itemView.tag = this
            root.setOnClickListener(this@ImgAdapter)
            if(options.deletable){
                root.isLongClickable = true
                root.setOnLongClickListener(this@ImgAdapter)
            }
        }
    }
}
