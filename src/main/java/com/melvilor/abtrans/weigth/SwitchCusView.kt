/*
 * Draws a pill-shaped track, main_color when open and light gray when closed, with a white knob at
 * the matching end. setOpened changes the state and redraws without calling any listener; a tap
 * goes through performClick.
 */
package com.melvilor.abtrans.weigth

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.melvilor.abtrans.R

/**
 * On/off switch. A tap flips it only while switchable; a locked switch ignores the tap and its
 * click listener is not called.
 */
class SwitchCusView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private var opened = false

    var switchable = true

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val track = RectF()

    init {
        isClickable = true
    }

    /**
     * Calls no click listener, so code can set the state without it looking like a tap.
     */
    fun setOpened(opened: Boolean) {
        this.opened = opened
        invalidate()
    }

    /**
     * Returning false when locked means the tap is not handled. The flip comes before super, so
     * the click listener already sees the new state.
     */
    override fun performClick(): Boolean {
        if (!switchable) return false
        setOpened(!opened)
        return super.performClick()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = resources.displayMetrics.density
        // Defaults to 48 × 28 dp, which is 96 × 56 px at density 2; resolveSize lets an exact spec
        // from the parent win.
        setMeasuredDimension(resolveSize((48 * density).toInt(), widthMeasureSpec),
            resolveSize((28 * density).toInt(), heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val h = height.toFloat()
        track.set(0f, 0f, width.toFloat(), h)
        paint.color = if (opened) resources.getColor(R.color.main_color) else Color.LTGRAY
        // A corner radius of half the height gives the track round ends.
        canvas.drawRoundRect(track, h / 2, h / 2, paint)
        paint.color = Color.WHITE
        val cx = if (opened) width - h / 2 else h / 2
        // The knob's center sits half a height from its end, and its radius leaves a 2 px margin
        // inside the track.
        canvas.drawCircle(cx, h / 2, h / 2 - 2, paint)
    }
}
