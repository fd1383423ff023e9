/*
 * Tests the staff screen, where list and detail form share one activity and page_detail shows or
 * hides the form. One test adds, searches, edits and deletes a user. One checks that an empty form
 * reports all three errors and saves nothing. One logs in as worker and checks which rows open and
 * which buttons show.
 */
package com.albevel.ia.manage

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import com.albevel.ia.R
import com.albevel.ia.fm.ui.manage.FmStaffActivity
import com.albevel.ia.stub.FarmServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/* M1 员工：列表、搜索、新增、修改、删除；表单的三项检查；谁能改谁 */
class FmStaffTest : Manage() {
    /**
     * The password defaults to empty, which the empty-form check relies on.
     */
    private fun form(a: FmStaffActivity, mobile: String, name: String, password: String = "") {
        type(a, R.id.et_mobile, mobile); type(a, R.id.et_name, name); type(a, R.id.et_password, password)
        a.findViewById<View>(R.id.btn_save).performClick()
    }

    @Test
    fun m1_listSearchAddEditDelete() {
        val a = hub(R.id.btn_user) as FmStaffActivity
        assertTrue(waitFor { row(a, R.id.rv_data, "李工") != null && row(a, R.id.rv_data, "王总") != null })

        a.findViewById<View>(R.id.btn_add).performClick()
        form(a, "13900000009", "小王", "abc123")
        assertTrue(waitFor { row(a, R.id.rv_data, "小王") != null })
        // A successful save hides the detail page, and the password is stored as typed.
        assertEquals(View.GONE, a.findViewById<View>(R.id.page_detail).visibility)
        assertEquals("abc123", stored("user", "name", "小王")!!.get("password").asString)

        type(a, R.id.et_text, "小王")
        a.findViewById<View>(R.id.btn_search).performClick()
        assertTrue(waitFor { rows(a, R.id.rv_data).size == 1 && row(a, R.id.rv_data, "小王") != null })

        row(a, R.id.rv_data, "小王")!!.performClick()
        // Opening an existing user hides the password section. Saving a new title must leave the
        // stored password unchanged.
        assertEquals(View.GONE, a.findViewById<View>(R.id.ll_password).visibility)
        type(a, R.id.et_title, "组长")
        a.findViewById<View>(R.id.btn_save).performClick()
        assertTrue(waitFor { row(a, R.id.rv_data, "组长") != null })
        assertEquals("abc123", stored("user", "name", "小王")!!.get("password").asString)

        row(a, R.id.rv_data, "小王")!!.findViewById<View>(R.id.btn_del).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(waitFor { row(a, R.id.rv_data, "小王") == null })
        assertNull(stored("user", "name", "小王"))
    }

    @Test
    fun m1_formChecksMobileNameAndInitialPassword() {
        val a = hub(R.id.btn_user) as FmStaffActivity
        waitFor { row(a, R.id.rv_data, "李工") != null }
        val before = FarmServer.list("user").size
        a.findViewById<View>(R.id.btn_add).performClick()
        form(a, "", "")
        // All three errors come from one save, so the form checks every field instead of stopping
        // at the first.
        assertEquals("手机号码不能为空", a.findViewById<EditText>(R.id.et_mobile).error)
        assertEquals("姓名不能为空", a.findViewById<EditText>(R.id.et_name).error)
        assertEquals("请设置初始密码", a.findViewById<EditText>(R.id.et_password).error)
        later(500)
        // After the pause, FarmServer still has as many users as before, and the form stays open.
        assertEquals(before, FarmServer.list("user").size)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.page_detail).visibility)
    }

    @Test
    fun m1_workerMayOnlyOpenOwnRecord() {
        val a = hub(R.id.btn_user, "worker") as FmStaffActivity
        assertTrue(waitFor { row(a, R.id.rv_data, "张农") != null })
        // A worker sees no add button and no delete button on any row.
        assertEquals(View.GONE, a.findViewById<View>(R.id.btn_add).visibility)
        assertTrue(rows(a, R.id.rv_data).all { it.findViewById<View>(R.id.btn_del).visibility == View.GONE })
        row(a, R.id.rv_data, "张农")!!.performClick()
        // Clicking the first row leaves the form closed, while the second opens it with that
        // user's mobile number.
        assertEquals(View.GONE, a.findViewById<View>(R.id.page_detail).visibility)
        row(a, R.id.rv_data, "李工")!!.performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.page_detail).visibility)
        assertEquals("13800000002", a.findViewById<EditText>(R.id.et_mobile).text.toString())
    }
}
