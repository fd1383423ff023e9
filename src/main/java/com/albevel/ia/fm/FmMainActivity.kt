/*
 * Hosts a bottom tab bar whose five entries each swap a new fragment into view_pages. It also
 * hosts a floating button that can be tapped to open the signing screen or dragged around the
 * screen. onCreate caches the tab views, routes all clicks through onClick, and opens tab 0.
 * onTouch moves the button with the finger and snaps it to the nearer side edge on release.
 * Whether onTouch consumes the gesture depends on isDrag, so a drag never also counts as a click.
 * finish is intercepted by an exit confirmation dialog.
 */
package com.albevel.ia.fm

import android.animation.ObjectAnimator
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.albevel.ia.R
import com.albevel.ia.fm.ui.college.FmCollegeFragment
import com.albevel.ia.fm.ui.home.FmHomeFragment
import com.albevel.ia.fm.ui.manage.FmManageFragment
import com.albevel.ia.fm.ui.manage.FmSigningActivity
import com.albevel.ia.fm.ui.master.FmMasterFragment
import com.albevel.ia.fm.ui.mine.FmMineFragment

import kotlin.math.sqrt

class FmMainActivity : AppCompatActivity(), View.OnClickListener, View.OnTouchListener {

    private var ivTab0: ImageView? = null
    private var tvTab0: TextView? = null
    private var ivTab1: ImageView? = null
    private var tvTab1: TextView? = null
    private var ivTab2: ImageView? = null
    private var tvTab2: TextView? = null
    private var ivTab3: ImageView? = null
    private var tvTab3: TextView? = null
    private var ivMaster: ImageView? = null
    private var tvMaster: TextView? = null

    /**
     * The views of the currently selected tab; changeTab clears their selected state before
     * pointing them at the new tab.
     */
    private var ivCurr: ImageView? = null
    private var tvCurr: TextView? = null

    /**
     * Raw screen coordinates of the last accepted touch point, so each move applies only the
     * change since then.
     */
    private var lastX: Int = 0
    private var lastY: Int = 0
    /**
     * Screen size in pixels, used to keep the button inside the side edges and to pick the snap
     * side.
     */
    private var screenWidth: Int = 0
    private var screenHeight: Int = 0
    private var isDrag: Boolean = false// 是否拖动了
    private lateinit var  btnFloat:FloatingActionButton

    /**
     * Set once the user confirms exiting, so any later finish call closes directly without asking
     * again.
     */
    var toExited = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fm_main)

        // 获取屏幕宽高
        val dm = resources.displayMetrics
        screenWidth = dm.widthPixels
        screenHeight = dm.heightPixels

        btnFloat =   findViewById<FloatingActionButton>(R.id.fab)
        btnFloat.setOnClickListener(this)
        btnFloat.setOnTouchListener(this)

        ivTab0 = findViewById<ImageView>(R.id.iv_tab0)
        tvTab0 = findViewById<TextView>(R.id.tv_tab0)
        ivTab1 = findViewById<ImageView>(R.id.iv_tab1)
        tvTab1 = findViewById<TextView>(R.id.tv_tab1)
        ivTab2 = findViewById<ImageView>(R.id.iv_tab2)
        tvTab2 = findViewById<TextView>(R.id.tv_tab2)
        ivTab3 = findViewById<ImageView>(R.id.iv_tab3)
        tvTab3 = findViewById<TextView>(R.id.tv_tab3)
        ivMaster = findViewById<ImageView>(R.id.iv_master)
        tvMaster = findViewById<TextView>(R.id.tv_master)

        findViewById<LinearLayout>(R.id.ll_tab0).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.ll_tab1).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_tab2).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_tab3).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_master).setOnClickListener(this)

        changeTab(0)
    }



    /**
     * Each call commits a fresh fragment instance rather than reusing the previous one. A tab
     * number outside 0 to 4 replaces nothing and simply reselects the current tab's views.
     */
    fun changeTab(tab: Int) {
        ivCurr?.isSelected = false
        tvCurr?.isSelected = false
        when(tab){
            0 -> {
                ivCurr = ivTab0
                tvCurr = tvTab0
                supportFragmentManager.beginTransaction().replace(R.id.view_pages,FmHomeFragment()).commit()
            }
            1 -> {
                ivCurr = ivTab1
                tvCurr = tvTab1
                supportFragmentManager.beginTransaction().replace(R.id.view_pages,FmManageFragment()).commit()
            }
            2 -> {
                ivCurr = ivTab2
                tvCurr = tvTab2
                supportFragmentManager.beginTransaction().replace(R.id.view_pages,FmCollegeFragment()).commit()
            }
            3 -> {
                ivCurr = ivTab3
                tvCurr = tvTab3
                supportFragmentManager.beginTransaction().replace(R.id.view_pages,FmMineFragment()).commit()
            }
            4 -> {
                // The master views become current without being selected, so the next changeTab
                // still clears them safely.
                ivCurr = ivMaster
                tvCurr = tvMaster
                supportFragmentManager.beginTransaction().replace(R.id.view_pages,FmMasterFragment()).commit()
                // 该标签不显示选中状态
                return
            }
        }
        ivCurr?.isSelected = true
        tvCurr?.isSelected = true
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.ll_tab0 -> {
                changeTab(0)
            }
            R.id.ll_tab1 -> {
                changeTab(1)
            }
            R.id.ll_tab2 -> {
                changeTab(2)
            }
            R.id.ll_tab3 -> {
                changeTab(3)
            }
            R.id.ll_master -> {
                changeTab(4)
            }
            // The button's click only fires when onTouch did not consume the gesture, which means
            // it was not a drag.
            R.id.fab -> {
                toSign()
            }
        }
    }

    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        val x = event.rawX.toInt()
        when(event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                isDrag = false
                lastX = x
                lastY = event.rawY.toInt()
            }
            MotionEvent.ACTION_MOVE -> {
                // If the finger moved less than 3 px, the earlier drag state is restored and lastX
                // and lastY stay unchanged. Small moves therefore add up against the same anchor.
                // For example, dx 1 and dy 2 give a distance of about 2.2, which truncates to 2
                // and is ignored.
                val wasDrag = isDrag
                isDrag = true
                val dx = x - lastX
                val dy = event.rawY.toInt() - lastY
                if (sqrt((dx * dx + dy * dy).toDouble()).toInt() < 3) {
                    isDrag = wasDrag // 移动过小：已拖动的仍算拖动
                    return super.onTouchEvent(event)
                }
                // The new position is the button's current offset plus the raw delta. It is held
                // between 0 and screenWidth minus the button width horizontally, and at 0 or more
                // vertically.
                var l = btnFloat.x + dx
                var b = btnFloat.y + dy
                // 检测是否到达左、上、右边缘
                l = if (l < 0) {
                    0f
                } else if (l > screenWidth - btnFloat.width) {
                    (screenWidth - btnFloat.width).toFloat()
                } else {
                    l
                }
                if (b < 0) {
                    b = 0f
                }
                btnFloat.x = l
                btnFloat.y = b
                lastX = x
                lastY = event.rawY.toInt()
            }
            MotionEvent.ACTION_UP -> {
                if (isDrag) {
                    // Clears the pressed look, since the gesture is consumed and will not end in a
                    // click.
                    btnFloat.isPressed = false
                    // The release point picks the side. For example, with a screen width of 1080,
                    // a button width of 150 and x at 700, xBy(230) moves the button to 930.
                    if (x >= screenWidth / 2) {
                        // 靠右吸附
                        ViewCompat.animate(btnFloat).setInterpolator(DecelerateInterpolator()).setDuration(500)
                                .xBy(screenWidth - btnFloat.width - btnFloat.x).start()
                    } else {
                        // 靠左吸附
                        val mAnimator = ObjectAnimator.ofFloat(btnFloat, "x", 0f)
                        mAnimator.interpolator = DecelerateInterpolator()
                        mAnimator.setDuration(500).start()
                    }
                }
            }
        }

        // Returning true while dragging consumes the event, which suppresses the button's own
        // click handling.
        return isDrag || super.onTouchEvent(event)
    }


    private fun toSign() {
        startActivity(Intent(this, FmSigningActivity::class.java))
    }


    override fun finish() {
        // The first call shows a dialog instead of closing. Confirming sets toExited and finishes,
        // while cancelling leaves the activity open.
        if (toExited) {
            super.finish()
            return
        } else {
            AlertDialog.Builder(this).setTitle("提示").setMessage("是否退出当前程序？")
                    .setPositiveButton("确定") { _, _ ->
                        toExited = true
                        super.finish()
                    }
                    .setNegativeButton("取消") { _, _ ->
                    }
                    .show()
        }

    }
}
