/*
 * Shows a list of users with a selection marker, in single- or multiple-choice mode, and keeps the
 * choice in each User's checked flag. The companion helper posts an empty query and, on success,
 * installs a new adapter on the given RecyclerView. Row clicks flip the flags of the user stored
 * in the row's tag and then redraw the list, while the getters and setChecked overloads read or
 * set the same flags from outside.
 */
package com.albevel.ia.comp.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.albevel.ia.R
import com.albevel.ia.app.Root
import com.albevel.ia.data.model.User
import com.albevel.ia.http.GsonListPost

class UserChosenRecyclerViewAdapter constructor(
    private var context: Context,
    private var items: ArrayList<User>,
    private var multiple:Boolean = false
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){

    companion object {
        /**
         * The adapter is set only when the code is positive and data is present; otherwise the
         * view keeps its current adapter, because the error callback does nothing.
         */
        fun bind(context: Context, rv:RecyclerView, multiple:Boolean = false) {
            Root.http(GsonListPost(
                "/ia/user/query", User::class.java, "{}",
                { list ->
                    if(list.code > 0 && list.data != null) {
                        rv.run {
                            adapter = UserChosenRecyclerViewAdapter(context, list.data!!, multiple)
                        }
                    }
                }, { }
            ))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view =  LayoutInflater.from(context).inflate(R.layout.item_user_chosen, parent, false)
        view.run {
            // The listener is attached once per created view and reads the user from the tag that
            // onBindViewHolder sets, so it follows the row's current item after recycling. A null
            // tag is ignored.
            findViewById<View>(R.id.ll_user_chosen_item).setOnClickListener { v ->
                if(v.tag != null) {
                    val user = v.tag as User
                    if (multiple) {
                        user.checked = !user.checked
                    } else {
                        // single selection: clicking the already selected user changes nothing
                        if(user.checked) {
                            return@setOnClickListener
                        }
                        // Clearing every flag before setting this one keeps at most one user
                        // checked in single mode.
                        items.forEach {
                            if (it.checked)
                                it.checked = false
                        }
                        user.checked = true
                    }
                    // The whole list is refreshed because unchecking another user changes rows
                    // other than the clicked one.
                    notifyDataSetChanged()
                }
            }
        }
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val myHolder = holder as MyViewHolder
        val user = items.get(position)
        // The click listener depends on this tag.
        myHolder.root.tag = user
        if(multiple) {
            myHolder.rb.visibility = View.GONE
            myHolder.cb.visibility = View.VISIBLE
            myHolder.cb.isChecked = user.checked
        } else {
            myHolder.rb.visibility = View.VISIBLE
            myHolder.cb.visibility = View.GONE
            myHolder.rb.setImageResource(if(user.checked) R.drawable.ic_ok else R.drawable.ic_blank)
        }
        myHolder.tvName.text = user.name
        myHolder.tvTitle.text = user.title
        // Gender "2" shows 女, and any other value, null included, shows 男.
        myHolder.tvGender.text = if(user.gender=="2") "女" else "男"
        myHolder.tvMobile.text = user.mobile
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun getCheckedes():List<User> {
        return items.filter { it.checked }
    }

    /**
     * Returns the first checked user in list order, or null. In multiple mode, other users may
     * also be checked.
     */
    fun getChecked():User? {
        items.forEach {
            if(it.checked)
                return it
        }
        return null
    }

    fun setNull(){
        items.forEach {
            it.checked = false
        }
        notifyDataSetChanged()
    }

    /**
     * A null or blank value clears every flag. Otherwise only users whose id equals the value stay
     * checked, so "7" checks just the users with id "7".
     */
    fun setChecked(value:String? = null){
        if(value==null || value.isBlank()) {
            setNull()
            return
        }

        items.forEach {
            it.checked = it.id == value
        }
        notifyDataSetChanged()
    }

    /**
     * Each user whose id is in the list is checked. This can leave several users checked even in
     * single mode.
     */
    fun setChecked(value:List<String>){
        if(value.isEmpty()) {
            setNull()
            return
        }
        items.forEach {
            it.checked = value.contains(it.id)
        }
        notifyDataSetChanged()
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        var root:LinearLayout = itemView.findViewById(R.id.ll_user_chosen_item)
        var rb:ImageView = itemView.findViewById(R.id.rb_user_chosen_item)
        var cb:CheckBox = itemView.findViewById(R.id.cb_user_chosen_item)
        var tvName:TextView = itemView.findViewById(R.id.tv_user_chosen_name)
        var tvTitle:TextView = itemView.findViewById(R.id.tv_user_chosen_title)
        var tvGender:TextView = itemView.findViewById(R.id.tv_user_chosen_gender)
        var tvMobile:TextView = itemView.findViewById(R.id.tv_user_chosen_mobile)
    }
}
