/*
 * Edits a list of resource rows, each with a type label, a spinner of stock items for that type,
 * price and quantity inputs and a delete icon. Adding a type fetches that type's stock items from
 * the server once and caches a spinner adapter for it, so later rows of the same type reuse the
 * cached list. Choosing a spinner entry fills that row's price and unit, and the row is found
 * through the holder stored in the spinner's tag. getData then walks the rows in list order, reads
 * the values from their on-screen holders and returns new WorkResource objects numbered from 1.
 */
package com.albevel.ia.fm.ui.manage.adapter

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Response
import com.albevel.ia.R
import com.albevel.ia.app.Api
import com.albevel.ia.app.Root
import com.albevel.ia.data.api.ListResult
import com.albevel.ia.fm.ui.manage.vo.WorkResource
import com.albevel.ia.fm.ui.manage.vo.WorkResourceItem
import com.albevel.ia.http.GsonListPost

class WorkResourceAdapter(private var context: Context) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>(),
        AdapterView.OnItemSelectedListener,
        View.OnClickListener{

    /**
     * Spinner adapters keyed by resource type, filled by add and looked up in onBindViewHolder; a
     * type gets an entry only after its server list came back non-empty.
     */
    private var adapters = HashMap<String, WorkResourceItemAdapter>()
    private val items = ArrayList<WorkResource>()
    private var rootView: View? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_work_resource, null)
        val spItem = view.findViewById<Spinner>(R.id.sp_item)
        // One listener serves every row's spinner; the row is told apart by the holder set as the
        // spinner's tag in onBindViewHolder.
        spItem.onItemSelectedListener = this
        view.findViewById<ImageView>(R.id.iv_del).setOnClickListener(this)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as MyViewHolder
        val item = items[position]
        viewHolder.ivDel.isLongClickable = true
        viewHolder.tvName.text = item.typeName
        // Lets onItemSelected and onNothingSelected reach this row's price, quantity and unit
        // fields from the spinner alone.
        viewHolder.spItem.tag = viewHolder
        // removeItem reads this tag to know which WorkResource to drop.
        viewHolder.ivDel.tag = item
        viewHolder.spItem.adapter = adapters[item.type]
        // Each row keeps its own holder, so typed price and quantity stay with their row for
        // getData to read.
        holder.setIsRecyclable(false)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun add(type: String){
        // The first request for a type goes to the server; the row is added only if the reply has
        // no error code and holds at least one item.
        if (adapters[type] == null) {
            Root.http(GsonListPost("/fm/work/resource/item/$type",
                    WorkResourceItem::class.java,
                    Response.Listener<ListResult<WorkResourceItem>> { result ->
                        if (result.code < 0) {
                            Api.alert(context, "获取资源出错：${result.msg}")
                            return@Listener
                        }
                        if (result.data == null || result.data!!.isEmpty()) {
                            Api.alert(context, "无库存，请先进行采购登记")
                            return@Listener
                        }
                        adapters[type] = WorkResourceItemAdapter(context, result.data!!)
                        items.add(WorkResource(type))
                        this@WorkResourceAdapter.notifyItemInserted(items.size - 1)
                    },
                    Response.ErrorListener { error ->
                        Api.alert(context, "无法联网")
                    }))
        }
        else {
            // The type's adapter is already cached, so the row is added at once without a request.
            items.add(WorkResource(type))
            this@WorkResourceAdapter.notifyItemInserted(items.size - 1)
        }
    }

    fun getData(rv: RecyclerView): ArrayList<WorkResource> {
        val data = ArrayList<WorkResource>()
        var order = 0
        items.forEach { item ->
            val holder = rv.findViewHolderForAdapterPosition(data.size) as MyViewHolder
            val resourceItem = holder.spItem.selectedItem as WorkResourceItem
            val resource = WorkResource()
            resource.type = item.type
            resource.rid = resourceItem.id
            resource.name = resourceItem.name
            // only type "0" items of kind "04" are marked "0"; everything else is "1"
            resource.consumable = if (item.type == "0" && resourceItem.type == "04") "0" else "1"
            if (holder.etPrice.text.isNotEmpty()) {
                // Text that does not parse as a number leaves price unchanged.
                holder.etPrice.text.toString().toDoubleOrNull()?.let { resource.price = it }
            }
            resource.wu = if (resourceItem.wu == null) "-" else resourceItem.wu
            if (holder.etNum.text.isNotEmpty()) {
                resource.wn = holder.etNum.text.toString().toDoubleOrNull()
            }
            // Pre-increment makes the first row 1, the second 2, and so on.
            resource.ord = ++order
            data.add(resource)
        }
        return data
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        (parent as? Spinner)?.let { spinner ->
            val holder = spinner.tag as MyViewHolder
            holder.etPrice.setText("")
            holder.tvMu.setText("")
            holder.etNum.setText("")
        }
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        (parent as? Spinner)?.let { spinner ->
            val resourceItem = spinner.selectedItem as WorkResourceItem
            val holder = spinner.tag as MyViewHolder
            // A null or blank price text clears the field instead of showing it.
            holder.etPrice.setText(if (resourceItem.priceText.isNullOrBlank()) "" else resourceItem.priceText)
            // The quantity is cleared whenever the selection changes, so it must be entered again
            // for the new item.
            holder.etNum.setText("")
            holder.tvMu.setText(resourceItem.wu)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_del -> {
                removeItem(v)
            }
        }
    }

    private fun removeItem(v: View) {
        AlertDialog.Builder(context).apply {
            setMessage("是否确认删除该资源？")
            setCancelable(false)
            setPositiveButton("确定") { _, _ ->
                val item = v.tag as WorkResource
                // Removal goes by the WorkResource object taken from the delete icon's tag, and a
                // full refresh redraws the remaining rows.
                items.remove(item)
                this@WorkResourceAdapter.notifyDataSetChanged()
            }
            setNegativeButton("取消") { _, _ ->
            }
            create().show()
        }
    }

    fun resetItems(newItems: List<WorkResource>) {
        items.clear()
        // An empty list just leaves the rows cleared.
        if (newItems.isNotEmpty()) {
            items.addAll(newItems)
        }
        this.notifyDataSetChanged()
    }

    inner class MyViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var spItem: Spinner = itemView.findViewById(R.id.sp_item)
        var tvName: TextView = itemView.findViewById(R.id.tv_name)
        var etNum: EditText = itemView.findViewById(R.id.et_num)
        var etPrice: EditText = itemView.findViewById(R.id.et_price)
        var tvMu: TextView = itemView.findViewById(R.id.tv_mu)
        var ivDel: ImageView = itemView.findViewById(R.id.iv_del)
    }
}
