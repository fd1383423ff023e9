/*
 * Shows a list of D12 records fetched from a remote URL in the given RecyclerView. The constructor
 * attaches a layout manager and this adapter to that view and starts the first load. load posts
 * through Root.http with a GsonListPost and appends the returned data to items. Each row shows d_,
 * d1_ and d2_. Clicks and optional long-press deletes find their record through the row's tag.
 * Every mutator changes items and then redraws the whole list with notifyDataSetChanged.
 */
package com.albevel.ia.comp.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Response
import com.albevel.ia.R
import com.albevel.ia.app.Root
import com.albevel.ia.data.api.D12
import com.albevel.ia.data.api.ListResult
import com.albevel.ia.http.GsonListPost

class D12RemoteRecyclerViewAdapter<T:D12>(private var context: Context, private val parent: RecyclerView, private val url:String,private val clazz: Class<T>,private val longDel:Boolean=false,
                                           var listener:(T)->Unit
): RecyclerView.Adapter<RecyclerView.ViewHolder>(){
    /**
     * load appends to this list rather than replacing it, so callers must clear it first to avoid
     * duplicate rows.
     */
    private var items:ArrayList<T> = arrayListOf()

    init {
        parent.layoutManager = RecyclerLinearLayoutManager(context)
        parent.adapter = this
        // Constructing the adapter is enough to show data, because the fetch starts here.
        load()
    }

    fun reload(){
        // This clear does not notify, so the old rows stay on screen until the response or error
        // handler redraws.
        items.clear()
        load()
    }
    private fun load() {
        // A response code above zero counts as success; zero or below shows the server message, or
        // the fallback text when msg is null.
        Root.http(GsonListPost(url,clazz, Response.Listener { result: ListResult<T> ->
            if(result.code>0)
                items.addAll(result.data as ArrayList<T>)
            else
                Toast.makeText(context, result.msg?:"获取数据出错", Toast.LENGTH_LONG).show()
            // The redraw runs on both branches, so a failed call still refreshes the list after a
            // reload.
            notifyDataSetChanged()
        }, Response.ErrorListener {
            // On a transport or parse error, items stays as it was and only the fixed message is
            // shown.
            Toast.makeText(context, "数据接口出错", Toast.LENGTH_LONG).show()
            notifyDataSetChanged()
        }))
    }

    fun append(item: T) {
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

    fun insert(i:Int,item:T){
        items.add(i,item)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_d12, null)
        val root = view.findViewById<View>(R.id.ll_item)
        root.setOnClickListener {
            // The tag is read when the click happens, so it is always the record most recently
            // bound to this recycled row.
            listener(it.tag as T)
            notifyDataSetChanged()
        }
        if(longDel){
            root.isLongClickable = true
            root.setOnLongClickListener {
                // This removes by value, not position, so only the first equal record goes;
                // returning true consumes the long press.
                items.remove(it.tag as T)
                notifyDataSetChanged()
                true
            }
        }
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as MyViewHolder
        items[position].run {
            // The tag links the row view to its record for the click handlers in
            // onCreateViewHolder.
            holder.root.tag = this
            holder.tv.text = this.d_
            holder.tv1.text = this.d1_
            holder.tv2.text = this.d2_
        }
    }

    override fun getItemCount(): Int = items.size

    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var root: LinearLayout
        var tv: TextView
        var tv1: TextView
        var tv2: TextView

        init {
            root = itemView.findViewById(R.id.ll_item)
            tv = itemView.findViewById(R.id.tv)
            tv1 = itemView.findViewById(R.id.tv1)
            tv2 = itemView.findViewById(R.id.tv2)
        }
    }
}
