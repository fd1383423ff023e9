/*
 * Supplies code options to an Android list or spinner, fetched from a server path built from type
 * and code. Construction starts the first load, and updateTypeAndCode swaps the keys and reloads.
 * resetItems replaces the list directly, with no request. A successful response adds an optional
 * leading entry built from all, then one entry per returned string. It then calls listener so the
 * owner can act once the list is filled.
 */
package com.albevel.ia.comp.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import android.widget.Toast
import com.android.volley.Request
import com.android.volley.Response
import com.albevel.ia.R
import com.albevel.ia.app.Root
import com.albevel.ia.data.api.StringListResult
import com.albevel.ia.data.api.Vt
import com.albevel.ia.http.GsonPost

class CodeInMemoAdapter(private var context: Context,
                        private var type :String, private var code :String, private var all :String? = null,
                        private var listener: (CodeInMemoAdapter) -> Unit = {}) :
        BaseAdapter() {

    private var items = ArrayList<Vt>()
    private var req: Request<*>? = null // 未应答的请求，换类型时取消，免得旧应答追加

    init {
        load()
    }

    private fun load() {
        // Clearing before the request leaves the view empty until the answer arrives. The list
        // stays empty if either key is blank or the request fails.
        req?.cancel()
        items.clear()
        notifyDataSetChanged()
        if(type.isNotEmpty() && code.isNotEmpty()){
            Root.http(GsonPost("/ia/codeInMemo/${type}/${code}", StringListResult::class.java,
                Response.Listener<StringListResult> {
                    // A code above zero marks success. Otherwise the server message, or a fallback
                    // text, is toasted and the list stays empty.
                    if (it.code > 0) {
                        all?.let {
                            items.add(Vt("", all!!))
                        }
                        // Each returned string fills both fields of its entry, so getIndex finds
                        // it by that same string.
                        for (entry in it.data!!) {
                            items.add(Vt(entry, entry))
                        }
                        // listener runs before the refresh but after every entry is added.
                        listener.invoke(this@CodeInMemoAdapter)
                        notifyDataSetChanged()
                    }else{
                        Toast.makeText(context,it.msg?:"获取代码出错",Toast.LENGTH_LONG).show()
                    }
                },Response.ErrorListener {
                    Toast.makeText(context,"代码接口出错",Toast.LENGTH_LONG).show()
                }).also { req = it })
        }else{
            notifyDataSetChanged()
        }
    }

    fun updateTypeAndCode(newType:String, newCode :String){
        this.type = newType
        this.code = newCode
        load()
    }

    fun resetItems(newItems: List<Vt>) {
        this.items.clear()
        this.items.addAll(newItems)
        notifyDataSetChanged()
    }

    // Returns the first index whose value equals the argument, or -1 for null or no match.
    fun getIndex(value :String?):Int{
        if(value == null) return -1
        for(i in 0 until items.size) {
            if (items[i].value == value) {
                return i
            }
        }
        return -1
    }

    // Recycled rows carry the ViewHolder that its init stored in the tag, so findViewById runs
    // once per inflated row.
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var conv = convertView
        val vhconv: ViewHolder
        if (conv == null) {
            conv = View.inflate(context, R.layout.item_code, null)
            vhconv = ViewHolder(conv)
        } else {
            vhconv = conv.tag as ViewHolder
        }
        val item = items[position]
        vhconv.tvText.text = item.text
        return conv
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return items.size
    }

    inner class ViewHolder(itemView: View) {
        var tvText = itemView.findViewById<TextView>(R.id.tv_text)

        init {
            itemView.tag = this
        }
    }
}
