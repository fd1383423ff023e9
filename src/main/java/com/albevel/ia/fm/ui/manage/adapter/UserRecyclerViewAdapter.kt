/*
 * Lists User records in a RecyclerView, or a single placeholder row when a reset brings no users.
 * resetItems and clear replace the backing list and the empty flag, which getItemCount and
 * getItemViewType read. Each bind stores the row's User as the tag of the row view and of its
 * delete button. The adapter handles clicks on both views, reads that tag back and passes it to
 * listener with an action code.
 */
package com.albevel.ia.fm.ui.manage.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.albevel.ia.R
import com.albevel.ia.app.Api
import com.albevel.ia.app.Root
import com.albevel.ia.comp.holder.EmptyHolder
import com.albevel.ia.data.model.User

class UserRecyclerViewAdapter(private var context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {

    // 1 while the empty placeholder row is shown, adding one extra item
    private var mEmptyType = 0
    private val items = ArrayList<User>()
    /**
     * Receives 1 for a tap on the row and 2 for a tap on the delete button, together with the
     * bound User. The default does nothing.
     */
    var listener: (Int, User) -> Unit = { _, _ ->
    }

    override fun onClick(v: View?) {
        // The tag is reset on every bind, so a recycled view reports the user it currently shows.
        val user = v!!.tag as User
        when (v.id) {
            R.id.ll_user -> {
                listener(1, user)
            }
            R.id.btn_del -> {
                listener(2, user)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == EMPTY_VIEW) {
            return EmptyHolder.create(context)
        }
        val root = LayoutInflater.from(context).inflate(R.layout.item_user, null)
        root.findViewById<View>(R.id.ll_user).setOnClickListener(this)
        root.findViewById<View>(R.id.btn_del).setOnClickListener(this)
        return MyViewHolder(root)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is EmptyHolder) {
            return
        }
        val myholder = holder as MyViewHolder
        val obj = items[position]
        myholder.root.tag = obj
        myholder.btnDel.tag = obj
        // The delete button shows only when the signed-in user is an administrator, the row is
        // another user, and the row's admin field is exactly "0". Otherwise it takes no space.
        myholder.btnDel.visibility = if (Root.user.administrator && Root.user.id != obj.id && obj.admin == "0") View.VISIBLE else View.GONE
        try {
            // If loadHead throws, for example when id is null, the catch logs it. The row's text
            // fields then keep whatever a previous bind left in them.
            Api.loadHead(myholder.ivImg, obj.id!!, context.getDrawable(R.drawable.ic_image_default))
            myholder.tvName.text = obj.name
            myholder.tvTitle.text = obj.title
            // Only "2" selects the female label; any other value, null included, gets the male
            // label.
            myholder.tvGender.text = if (obj.gender == "2") "女" else "男"
            myholder.tvMobile.text = obj.mobile
            myholder.tvRole.text = obj.roleName
        } catch (e: Exception) {
            Log.e("LandRecyclerViewAdapter", "展示签到列表出错", e)
        }

    }

    override fun getItemCount(): Int {
        // After resetItems(emptyList()) this is 0 + 1 = 1, the placeholder. After clear() it is 0.
        return items.size + mEmptyType
    }

    override fun getItemViewType(position: Int): Int {
        return if (mEmptyType == 1) EMPTY_VIEW else super.getItemViewType(position)
    }

    fun resetItems(newItems: List<User>) {
        items.clear()
        if (newItems.isNotEmpty()) {
            mEmptyType = 0
            items.addAll(newItems)
        } else {
            mEmptyType = 1
        }
        notifyDataSetChanged()
    }

    fun clear() {
        items.clear()
        // Unlike an empty reset, this leaves no placeholder row.
        mEmptyType = 0
        notifyDataSetChanged()
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var root: LinearLayout = itemView.findViewById(R.id.ll_user)
        var ivImg: ImageView = itemView.findViewById(R.id.iv_img)
        var tvName: TextView = itemView.findViewById(R.id.tv_name)
        var tvTitle: TextView = itemView.findViewById(R.id.tv_title)
        var tvGender: TextView = itemView.findViewById(R.id.tv_gender)
        var tvMobile: TextView = itemView.findViewById(R.id.tv_mobile)
        var tvRole: TextView = itemView.findViewById(R.id.tv_role)
        var btnDel: Button = itemView.findViewById(R.id.btn_del)
    }

    companion object {
        private const val EMPTY_VIEW = 1
    }
}
