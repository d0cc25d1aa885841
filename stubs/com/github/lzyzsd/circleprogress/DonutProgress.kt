// Stands in for DonutProgress of the circleprogress library (not served): a ring filled to the
// progress, with the percentage in its middle.
package com.github.lzyzsd.circleprogress

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * This stub draws with fixed colours, widths and text size and passes attrs only to View, while
 * the library reads its donut XML attributes for these.
 */
class DonutProgress @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var progress = 0
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val oval = RectF()

    fun setDonut_progress(percent: String) {
        progress = percent.toInt()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val stroke = Math.min(width, height) / 10f
        oval.set(stroke / 2, stroke / 2, width - stroke / 2, height - stroke / 2)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = stroke
        paint.color = Color.LTGRAY
        canvas.drawArc(oval, 0f, 360f, false, paint)
        paint.color = Color.rgb(66, 145, 241)
        canvas.drawArc(oval, -90f, progress * 3.6f, false, paint)
        paint.style = Paint.Style.FILL
        paint.textSize = stroke * 2.5f
        paint.textAlign = Paint.Align.CENTER
        canvas.drawText("$progress%", width / 2f, height / 2f - (paint.descent() + paint.ascent()) / 2, paint)
    }
}
