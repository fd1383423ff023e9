/*
 * Turns touches into ActionType values passed to the subclass's action. A one-finger move longer
 * than MIN on either axis becomes one of eight directions, and a two-finger pinch whose spacing
 * changes by more than MIN becomes zoom in or out. The dist field links the events of one gesture,
 * so a pinch is never also read as a swipe. onTouch always returns false, leaving the events to
 * other handlers.
 */
package com.albevel.ia.comp.listener

import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.hypot

// 触摸手势：单指滑动转为方向动作，双指开合转为变倍动作（不消费事件，长按仍可用）
abstract class ActionTouchListener : View.OnTouchListener {
    private var x = 0f
    private var y = 0f
    private var dist = 0f // >0 双指开始距离, <0 本次手势已处理双指

    abstract fun action(view: View?, action: ActionType)

    override fun onTouch(v: View?, e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { x = e.x; y = e.y; dist = 0f }
            // Only the first extra finger records the starting spacing; later fingers are ignored
            // while dist is nonzero.
            MotionEvent.ACTION_POINTER_DOWN -> if (dist == 0f) dist = spacing(e)
            MotionEvent.ACTION_POINTER_UP -> if (dist > 0f) {
                val d = spacing(e)
                if (abs(d - dist) > MIN) action(v, if (d > dist) ActionType.ZOOM_IN else ActionType.ZOOM_OUT)
                // The -1 marker stops ACTION_UP from also treating the end of a pinch as a swipe.
                dist = -1f
            }
            MotionEvent.ACTION_UP -> if (dist == 0f) {
                val dx = e.x - x
                val dy = e.y - y
                if (abs(dx) > MIN || abs(dy) > MIN) action(v, direction(dx, dy))
            }
        }
        return false
    }

    private fun spacing(e: MotionEvent): Float = if (e.pointerCount < 2) 0f else hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1))

    /**
     * A move counts as straight when one axis exceeds twice the other. dx=100, dy=40 gives RIGHT,
     * while dx=100, dy=60 gives RIGHT_DOWN, since screen y grows downward.
     */
    private fun direction(dx: Float, dy: Float): ActionType = when {
        abs(dx) > 2 * abs(dy) -> if (dx > 0) ActionType.RIGHT else ActionType.LEFT
        abs(dy) > 2 * abs(dx) -> if (dy > 0) ActionType.DOWN else ActionType.UP
        dx > 0 -> if (dy > 0) ActionType.RIGHT_DOWN else ActionType.RIGHT_UP
        else -> if (dy > 0) ActionType.LEFT_DOWN else ActionType.LEFT_UP
    }

    companion object {
        private const val MIN = 50f
    }
}
