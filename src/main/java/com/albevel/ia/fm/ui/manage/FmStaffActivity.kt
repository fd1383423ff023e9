/*
 * Manages a staff list screen. A keyword search posts to the user query endpoint and fills the
 * recycler adapter, while a detail overlay on the same layout edits an existing user or creates a
 * new one. Each row reports either a delete, which goes through a confirm dialog, or a detail
 * request, which fills the overlay's fields from the chosen user and keeps that user in _data.
 * Saving rebuilds a user from the fields, validates it, posts it and re-runs the search on
 * success. The count field is raised and lowered together with the overlay's visibility, so the
 * back button closes the overlay before leaving the screen.
 */
package com.albevel.ia.fm.ui.manage

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Response
import com.albevel.ia.R
import com.albevel.ia.app.Api
import com.albevel.ia.app.Root
import com.albevel.ia.comp.adapter.RecyclerLinearLayoutManager
import com.albevel.ia.data.api.StringResult
import com.albevel.ia.data.model.User
import com.albevel.ia.fm.ui.manage.adapter.UserRecyclerViewAdapter
import com.albevel.ia.http.GsonListPost
import com.albevel.ia.http.PojoPost
import com.albevel.ia.util.KeyboardUtils
import org.json.JSONObject

class FmStaffActivity : AppCompatActivity(), View.OnClickListener {

    private lateinit var etText: EditText
    private lateinit var btnAdd: Button
    private lateinit var rvData: RecyclerView
    internal lateinit var adapter: UserRecyclerViewAdapter

    /**
     * Lets only the first onStart run the initial search, so coming back to the screen keeps the
     * current list and keyword.
     */
    private var hasNotQuery = true

    internal lateinit var pageDetail: ConstraintLayout
    private lateinit var etMobile: EditText
    private lateinit var etName: EditText
    private lateinit var rbGender1: RadioButton
    private lateinit var rbGender2: RadioButton
    private lateinit var etPassword: EditText
    private lateinit var llPassword: LinearLayout
    private lateinit var etTitle: EditText

    private lateinit var cbRole1: CheckBox
    private lateinit var cbRole2: CheckBox
    private lateinit var cbRole3: CheckBox
    /**
     * User currently shown in the detail overlay; toSave reads its id with a non-null assertion,
     * so showDetail must have run before saving.
     */
    private var _data: User? = null

    // 详情页打开的层数，返回键据此决定关闭详情页还是退出
    var count = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fm_staff)

        findViewById<View>(R.id.iv_back).setOnClickListener(this)

        btnAdd = findViewById(R.id.btn_add)
        // Only administrators see the button for creating users.
        btnAdd.visibility = if (Root.user.administrator) View.VISIBLE else View.GONE
        etText = findViewById(R.id.et_text)
        findViewById<Button>(R.id.btn_search).setOnClickListener(this)

        rvData = findViewById(R.id.rv_data)
        rvData.layoutManager = RecyclerLinearLayoutManager(this)
        adapter = UserRecyclerViewAdapter(this)
        adapter.listener = { type, data ->
            // 2 表示删除，其余表示查看详情
            if (type != 2) {
                // Non-administrators can open only their own record; taps on other rows do
                // nothing.
                if (Root.user.administrator || Root.user.id == data.id) showDetail(data)
            } else {
                toDel(data)
            }
        }
        rvData.adapter = adapter

        pageDetail = findViewById(R.id.page_detail)
        pageDetail.setOnClickListener(this)
        etMobile = findViewById(R.id.et_mobile)
        etName = findViewById(R.id.et_name)
        rbGender1 = findViewById(R.id.rb_gender1)
        rbGender2 = findViewById(R.id.rb_gender2)
        llPassword = findViewById(R.id.ll_password)
        etPassword = findViewById(R.id.et_password)
        etTitle = findViewById(R.id.et_title)
        cbRole1 = findViewById(R.id.cb_role1)
        cbRole2 = findViewById(R.id.cb_role2)
        cbRole3 = findViewById(R.id.cb_role3)
        findViewById<View>(R.id.btn_add).setOnClickListener(this)
        findViewById<View>(R.id.btn_cancel).setOnClickListener(this)
        findViewById<View>(R.id.btn_save).setOnClickListener(this)
    }

    override fun onStart() {
        super.onStart()
        if (hasNotQuery) {
            hasNotQuery = false
            toQuery()
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_back -> {
                // While the overlay is open, back closes it instead of finishing the activity.
                if (count == 0) finish() else {
                    count--
                    pageDetail.visibility = View.GONE
                }
            }
            R.id.btn_search -> {
                toQuery()
            }
            R.id.page_detail -> {
                // 仅用来收起键盘
                KeyboardUtils.hideKeyboard(pageDetail)
            }
            R.id.btn_add -> {
                showDetail(User())
            }
            R.id.btn_cancel -> {
                // Cancel discards the edits without sending anything.
                KeyboardUtils.hideKeyboard(pageDetail)
                pageDetail.visibility = View.GONE
                count--
            }
            R.id.btn_save -> {
                toSave()
            }
        }
    }

    fun toQuery() {
        Api.showLoading(this)
        val body = JSONObject()
        // Leading and trailing spaces are dropped from the keyword before it is sent.
        body.put("keyword", etText.text.trim())
        Root.http(GsonListPost(
            "/ia/user/query",
            User::class.java,
            body,
            Response.Listener { result ->

                Api.hideLoading()

                // A negative code or a missing list shows the server message, or a default, and
                // leaves the current rows unchanged.
                if (result.code < 0 || result.data == null) {
                    Api.alert(this, result.msg ?: "查询出错")
                } else {
                    adapter.resetItems(result.data!!)
                }
            },
            StaffQueryErrorListener
        ))
    }

    private fun showDetail(data: User) {
        _data = data

        etMobile.setText(data.mobile)
        etName.setText(data.name)
        (if (data.gender == "2") rbGender2 else rbGender1).isChecked = true
        // Only a user without an id, meaning a new one, is asked for a password; the field is
        // cleared each time so an earlier entry does not carry over.
        llPassword.visibility = if (data.id.isNullOrBlank()) View.VISIBLE else View.GONE
        etPassword.setText("")
        etTitle.setText(data.title)
        // Roles are bit flags, so a role of 6 checks the second and third boxes and leaves the
        // first unchecked.
        cbRole1.isChecked = (data.role and 1) > 0
        cbRole2.isChecked = (data.role and 2) > 0
        cbRole3.isChecked = (data.role and 4) > 0

        pageDetail.visibility = View.VISIBLE
        count++
    }

    private fun toDel(data: User) {
        // Deletion happens only after confirmation; the confirm listener is given this activity
        // and the chosen user.
        AlertDialog.Builder(this)
            .setMessage("您确定要删除这个用户吗？")
            .setPositiveButton("确定", StaffDeleteClickListener(this, data))
            .setNegativeButton("取消", DialogDismissClickListener)
            .show()
    }

    private fun toSave() {
        KeyboardUtils.hideKeyboard(pageDetail)

        val user = User().also {
            // Only the id comes from the shown user; every other field is read back from the
            // inputs, trimmed.
            it.id = _data!!.id
            it.mobile = etMobile.text.trim().toString()
            it.name = etName.text.trim().toString()
            it.pswd = etPassword.text.trim().toString()
            it.title = etTitle.text.trim().toString()
            it.gender = if (rbGender2.isChecked) "2" else "1"
            // Rebuilds the bit mask from the boxes, for example first and third checked give 1 + 4
            // = 5.
            var role = if (cbRole1.isChecked) 1 else 0
            if (cbRole2.isChecked) role += 2
            if (cbRole3.isChecked) role += 4
            it.role = role
        }
        // All checks run before returning, so every empty required field shows its error at the
        // same time.
        var cancel = false
        if (user.mobile!!.isEmpty()) {
            etMobile.error = "手机号码不能为空"
            cancel = true
        }
        if (user.name!!.isEmpty()) {
            etName.error = "姓名不能为空"
            cancel = true
        }
        // A password is required only when creating a user, that is when the shown user's id is
        // null.
        if (_data!!.id == null) {
            if (user.pswd!!.isEmpty()) {
                etPassword.error = "请设置初始密码"
                cancel = true
            }
        }
        if (cancel) return

        // The account name is always set to the mobile number.
        user.account = user.mobile
        Root.http(PojoPost(
            "/ia/user/save",
            StringResult::class.java,
            user,
            Response.Listener { result ->

                if (result.code < 0) {
                    Api.alert(this, result.msg ?: "保存出错")
                } else {
                    // Closes the overlay and refreshes the list so the saved user appears with its
                    // new values.
                    pageDetail.visibility = View.GONE
                    count--
                    toQuery()
                }
            },
            Response.ErrorListener {
                // On a network failure the overlay stays open with the entered values, so the user
                // can retry.
                Toast.makeText(this, "网络请求出错", Toast.LENGTH_LONG).show()
            }
        ))
    }

}
