/*
 * Draws the banner's dot row: one translucent white dot per page, plus a solid white dot that
 * slides between them as setPositionAndOffset is called during scrolling.
 */
package com.albevel.ia.comp.banner

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

// 轮播图底部的圆点指示器
class ViewPagerIndicator(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val radius = 4 * resources.displayMetrics.density
    /**
     * Each dot sits in a slot four radii wide. At density 2 the radius is 8px and a slot is 32px,
     * so 5 pages measure 160 by 16 px.
     */
    private val gap = radius * 4
    private var count = 0
    private var position = 0
    private var offset = 0f

    fun setItemCount(count: Int) {
        this.count = count
        requestLayout()
        invalidate()
    }

    fun setPositionAndOffset(position: Int, offset: Float) {
        this.position = position
        this.offset = offset
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension((gap * count).toInt(), (radius * 2).toInt())
    }

    override fun onDraw(canvas: Canvas) {
        paint.color = Color.argb(128, 255, 255, 255)
        for (i in 0 until count) canvas.drawCircle(gap * i + gap / 2, radius, radius, paint)
        paint.color = Color.WHITE
        // The solid dot is placed at the fractional slot position + offset. Position 1 with offset
        // 0.5 centers it halfway between dots 1 and 2.
        if (count > 0) canvas.drawCircle(gap * (position + offset) + gap / 2, radius, radius, paint)
    }
}
