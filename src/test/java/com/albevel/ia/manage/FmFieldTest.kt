/*
 * Robolectric tests of the field inspection screens opened from the manage tab, checked against
 * FarmServer. seedTasks stores two tasks and two field records. The tests then drive the hub's
 * lists, forms and child screens, and check both the rows shown and the records FarmServer holds.
 * Screens opened for a result are started through child(). Calling its done() hands their result
 * back to the hub, which each such test expects to refresh its lists and doing count.
 */
package com.albevel.ia.manage

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.Button
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import com.albevel.ia.R
import com.albevel.ia.comp.image.ImagePreviewActivity
import com.albevel.ia.fm.ui.manage.FmFieldActivity
import com.albevel.ia.fm.ui.manage.FmFieldDetailActivity
import com.albevel.ia.fm.ui.manage.FmFieldInfoActivity
import com.albevel.ia.fm.ui.manage.FmFieldTaskDealActivity
import com.albevel.ia.fm.ui.manage.FmFieldTaskDetailActivity
import com.albevel.ia.fm.ui.manage.FmFieldTaskInfoActivity
import com.albevel.ia.stub.FarmServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/* M4-M8 田间巡检：待办/已完成/临时、记录与任务、处理任务、计划任务、新增巡检 */
class FmFieldTest : Manage() {
    private fun seedTasks() {
        // t1 has status 1 and no field record yet, so it is the task the tests expect under doing.
        // t0 has status 3, and record d1 points to it.
        seed("task", """{"id":"t1","farm":"f1","land":"l1","cropCode":"0101","cropName":"水稻","euser":"u1","ptime":"2024-05-02 08:00:00","memo":"查看稻瘟病","status":"1"}""")
        seed("task", """{"id":"t0","farm":"f1","land":"l2","cropName":"香蕉","euser":"u2","ptime":"2024-05-01 08:00:00","memo":"查看叶斑","status":"3"}""")
        // d1 links to task t0, so it is expected in the done list. d2 has no task, so it is
        // expected in the temporary list.
        seed("field", """{"id":"d1","farm":"f1","land":"l2","cropName":"香蕉","task":"t0","tags":["03"],"time":"2024-05-01 09:00:00","user":"u2","result":"发现病斑","pics":["p1"]}""")
        seed("field", """{"id":"d2","farm":"f1","land":"l1","cropName":"水稻","tags":["01"],"time":"2024-05-03 09:00:00","user":"u1"}""")
    }

    private fun hub(): FmFieldActivity = hub(R.id.btn_field) as FmFieldActivity
    /**
     * The doing count is read as the text of btn_doing, so assertions compare strings such as "1".
     */
    private fun count(a: Activity) = a.findViewById<Button>(R.id.btn_doing).text.toString()
    /**
     * A row matches when any of its texts contains the given text, and the click goes to its
     * ll_item child. The !! fails the test at once when no tag row holds the text.
     */
    private fun chip(a: Activity, text: String) = row(a, R.id.rv_tag, text)!!.findViewById<View>(R.id.ll_item).performClick()

    /* 相册选图：回答界面为结果打开的选图 */
    private fun pickPhoto(a: Activity) {
        a.findViewById<View>(R.id.btn_camera).performClick()
        // receiveResult is given the very intent the screen started, so the shadow can find its
        // request code and deliver the photo Uri as the result data.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(photo()))
        // Waiting for a picture row keeps later steps from running before the photo is shown.
        waitFor { rows(a, R.id.rv_pic).isNotEmpty() }
    }

    /* 按住直到长按生效，再松手 */
    private fun longPress(v: View) {
        val t = SystemClock.uptimeMillis()
        // DOWN and UP share the down time t, so the view sees one gesture. The pause between them
        // is 200 longer than the long-press timeout, so the long click fires while the finger is
        // still down.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        later(ViewConfiguration.getLongPressTimeout() + 200L)
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5f, 5f, 0))
        later(100)
    }

    private fun chooseLand(a: Activity, pos: Int) {
        val sp = a.findViewById<Spinner>(R.id.sp_land)
        // Waiting for three entries makes setSelection(pos) hit a loaded land. In these tests,
        // position 1 gives a land whose crop is 水稻 and position 2 gives land l2.
        waitFor { sp.count == 3 }
        sp.setSelection(pos)
        // The first crop check box turning visible is taken as the sign that the chosen land's
        // crops have loaded.
        waitFor { a.findViewById<View>(R.id.cb_crop1).visibility == View.VISIBLE }
    }

    @Test
    fun m4_tabsAndDoingCount() {
        seedTasks()
        val a = hub()
        assertTrue(waitFor { row(a, R.id.rv_doing, "一号地") != null })
        assertEquals("1", count(a))
        a.findViewById<View>(R.id.ll_done).performClick()
        // Exactly one done row is expected, built from record d1, with farm and land names joined
        // by " - ".
        assertTrue(waitFor { row(a, R.id.rv_done, "海口示范农场 - 二号地") != null && rows(a, R.id.rv_done).size == 1 })
        a.findViewById<View>(R.id.ll_temp).performClick()
        assertTrue(waitFor { row(a, R.id.rv_temp, "正常") != null && rows(a, R.id.rv_temp).size == 1 })
        row(a, R.id.rv_temp, "正常")!!.performClick()
        // Clicking the temporary row opens the info screen with record id d2 in its extras.
        assertEquals("d2", (follow() as FmFieldInfoActivity).intent.getStringExtra("id"))
    }

    @Test
    fun m5_recordAndTaskViews() {
        seedTasks()
        val a = hub()
        a.findViewById<View>(R.id.ll_done).performClick()
        waitFor { row(a, R.id.rv_done, "二号地") != null }
        row(a, R.id.rv_done, "二号地")!!.performClick()
        val info = follow() as FmFieldInfoActivity
        // The result text and five tag rows are awaited before other fields are read, since the
        // info screen fills in after opening.
        assertTrue(waitFor { info.findViewById<TextView>(R.id.tv_result).text == "发现病斑" && rows(info, R.id.rv_tag).size == 5 })
        assertEquals("二号地", info.findViewById<TextView>(R.id.tv_land).text)
        assertEquals(1, rows(info, R.id.rv_pic).size)
        // The task button opens t0, the task record d1 points to. Its user id u2 is expected to be
        // shown by name.
        info.findViewById<View>(R.id.btn_task).performClick()
        val task = follow() as FmFieldTaskInfoActivity
        assertTrue(waitFor { task.findViewById<TextView>(R.id.tv_memo).text == "查看叶斑" })
        assertEquals("李工", task.findViewById<TextView>(R.id.tv_user).text)
    }

    @Test
    fun m6_dealAssignedTask() {
        seedTasks()
        val a = hub()
        waitFor { row(a, R.id.rv_doing, "一号地") != null }
        row(a, R.id.rv_doing, "一号地")!!.performClick()
        val (deal, done) = child<FmFieldTaskDealActivity>(a)
        // Chips are clicked only after the tag list has loaded; earlier, chip() would find no row
        // and throw.
        assertTrue(waitFor { deal.findViewById<TextView>(R.id.tv_memo).text == "查看稻瘟病" && row(deal, R.id.rv_tag, "病害") != null })
        chip(deal, "病害")
        type(deal, R.id.et_result, "发现稻瘟病")
        pickPhoto(deal)
        deal.findViewById<View>(R.id.btn_save).performClick()
        assertTrue(waitFor(15) { deal.isFinishing })
        // The new record is found by its task id. It is expected to take land l1 from t1, tag code
        // 03 from the chip clicked, and a picture id that FarmServer holds as an image.
        val field = stored("field", "task", "t1")!!
        assertEquals("l1", field.get("land").asString)
        assertEquals("03", field.getAsJsonArray("tags")[0].asString)
        assertTrue(FarmServer.images.containsKey(field.getAsJsonArray("pics")[0].asString))
        // Dealing also sets the task's status to 3, so once done() returns the result, the hub's
        // doing count is expected to drop to 0.
        assertEquals("3", stored("task", "id", "t1")!!.get("status").asString)
        done()
        assertTrue(waitFor { count(a) == "0" })
    }

    @Test
    fun m7_planTaskRefreshesDoingList() {
        // No tasks are seeded here, so the planned task will be the only one under doing.
        val a = hub()
        a.findViewById<View>(R.id.btn_plan).performClick()
        val (plan, done) = child<FmFieldTaskDetailActivity>(a)
        chooseLand(plan, 2)
        // Land l2 is expected to list 香蕉 first. Unchecking the second box leaves that crop alone,
        // stored as code 0102.
        assertEquals("香蕉", plan.findViewById<CheckBox>(R.id.cb_crop1).text)
        plan.findViewById<CheckBox>(R.id.cb_crop2).isChecked = false
        // The user field opens a chooser. The row is picked through its ll_user_chosen_item child
        // and confirmed with OK, and the choice is stored as euser u2.
        plan.findViewById<View>(R.id.tv_user).performClick()
        waitFor { row(plan, R.id.rv_user_chosen_data, "李工") != null }
        row(plan, R.id.rv_user_chosen_data, "李工")!!.findViewById<View>(R.id.ll_user_chosen_item).performClick()
        plan.findViewById<View>(R.id.btn_user_chosen_ok).performClick()
        type(plan, R.id.et_memo, "检查香蕉")
        plan.findViewById<View>(R.id.btn_save).performClick()
        assertTrue(waitFor { plan.isFinishing })
        val task = stored("task", "memo", "检查香蕉")!!
        assertEquals("l2", task.get("land").asString)
        assertEquals("0102", task.get("cropCode").asString)
        assertEquals("u2", task.get("euser").asString)
        done()
        assertTrue(waitFor { row(a, R.id.rv_doing, "检查香蕉") != null && count(a) == "1" })
    }

    @Test
    fun m8_newInspectionShowsUnderTemporary() {
        val a = hub()
        a.findViewById<View>(R.id.btn_add).performClick()
        val (add, done) = child<FmFieldDetailActivity>(a)
        chooseLand(add, 1)
        waitFor { row(add, R.id.rv_tag, "虫害") != null }
        chip(add, "虫害")
        type(add, R.id.et_result, "发现稻飞虱")
        pickPhoto(add)
        // Two photos are picked so that removing one by long press can be checked against a count
        // of one.
        pickPhoto(add)
        longPress(rows(add, R.id.rv_pic)[0]) // 长按删去一张：松手不打开它的预览
        assertEquals(1, rows(add, R.id.rv_pic).size)
        // Releasing the finger after the long press must not count as a click, so the preview
        // screen is never started.
        assertTrue(ImagePreviewActivity::class.java.name !in startedScreens())
        add.findViewById<View>(R.id.btn_save).performClick()
        assertTrue(waitFor { add.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(add).resultCode)
        val field = stored("field", "result", "发现稻飞虱")!!
        // A record saved from the add screen has no task key, which places it under the temporary
        // tab.
        assertNull(field.get("task"))
        assertEquals("水稻", field.get("cropName").asString)
        assertTrue(FarmServer.images.containsKey(field.getAsJsonArray("pics")[0].asString))
        done()
        a.findViewById<View>(R.id.ll_temp).performClick()
        assertTrue(waitFor { row(a, R.id.rv_temp, "虫害") != null })
    }

    @Test
    fun m8_saveChecksLandThenConclusion() {
        val a = hub()
        a.findViewById<View>(R.id.btn_add).performClick()
        val (add, _) = child<FmFieldDetailActivity>(a)
        // Waiting for the tags first makes the save checks run on a loaded form.
        waitFor { row(add, R.id.rv_tag, "正常") != null }
        add.findViewById<View>(R.id.btn_save).performClick()
        // With no land chosen, the land check fires first. Once a land is chosen, the missing
        // conclusion is reported next.
        assertTrue(alerted("请选择农场和地块"))
        chooseLand(add, 1)
        add.findViewById<View>(R.id.btn_save).performClick()
        assertTrue(alerted("您至少选择一个巡视结论"))
        // The pause gives a save time to reach FarmServer; afterwards the screen is still open and
        // no field record exists.
        later(500)
        assertFalse(add.isFinishing)
        assertTrue(FarmServer.list("field").isEmpty())
    }
}
