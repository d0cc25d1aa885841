// Stand-in for the HighLight guide-overlay library (HighLight, its MarginInfo, position callbacks and
// light shapes), one set of names: GuideBuilder (+ Bounds), LayoutOffsetBase (position), GuideArrow /
// GuideArrowAlt (shape of the highlight), GuideView (the overlay, + its listeners). The overlay dims the
// screen, cuts out the highlighted views and shows each step's tip layout where its position places it.
package unnamed

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * Places a tip for a highlighted area. rightSpace and bottomSpace are the distances from the area's
 * right and bottom edges to the overlay's. By default the tip starts at the area's centre (plus offsetX)
 * and ends offset above the area's top.
 */
open class LayoutOffsetBase @JvmOverloads constructor(offsetY: Float = 0f, private val offsetX: Float = 0f) {
    @JvmField
    protected var offset: Float = offsetY

    open fun layout(rightSpace: Float, bottomSpace: Float, blackArea: RectF, bounds: GuideBuilder.Bounds) {
        bounds.leftMargin = blackArea.centerX() + offsetX
        bounds.bottomMargin = bottomSpace + blackArea.height() + offset
    }
}

/** Rounded-rectangle highlight. */
open class GuideArrow {
    open fun draw(canvas: Canvas, area: RectF, paint: Paint) = canvas.drawRoundRect(area, 12f, 12f, paint)
}

/** Oval highlight. */
class GuideArrowAlt : GuideArrow() {
    override fun draw(canvas: Canvas, area: RectF, paint: Paint) = canvas.drawOval(area, paint)
}

class GuideView internal constructor(context: Context) : FrameLayout(context) {

    interface GuideShowListener {
        fun onShow()
    }

    interface GuideDismissListener {
        fun onDismiss()
    }

    internal var areas: List<Pair<RectF, GuideArrow>> = emptyList()
    private val clear = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }

    init {
        setWillNotDraw(false)
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(0xB3000000.toInt())
        for ((area, shape) in areas) shape.draw(canvas, area, clear)
    }
}

class GuideBuilder(private val activity: Activity) {

    /** Margins of a tip inside the overlay; NaN = not set. */
    class Bounds {
        @JvmField var leftMargin = Float.NaN
        @JvmField var topMargin = Float.NaN
        @JvmField var rightMargin = Float.NaN
        @JvmField var bottomMargin = Float.NaN
    }

    private class Step(val view: View?, val layoutRes: Int, val pos: LayoutOffsetBase, val shape: GuideArrow)

    private val steps = ArrayList<Step>()
    private var target: View? = null
    private var autoRemove = true
    private var nextMode = false
    private var current = -1
    private var overlay: GuideView? = null
    private var showListener: GuideView.GuideShowListener? = null
    private var dismissListener: GuideView.GuideDismissListener? = null

    /** The overlay goes into this view when it is a FrameLayout, else over the activity's content. */
    fun setTargetView(v: View?) = apply { target = v }

    fun addStep(view: View?, layoutRes: Int, pos: LayoutOffsetBase, shape: GuideArrow) =
        apply { steps.add(Step(view, layoutRes, pos, shape)) }

    /** Whether a tap closes the overlay (when steps are not shown one by one). */
    fun setAutoRemove(b: Boolean) = apply { autoRemove = b }

    /** Steps are shown one at a time: next() shows the next one, a tap calls next(). */
    fun enableNext() = apply { nextMode = true }

    fun setOnShowListener(l: GuideView.GuideShowListener) = apply { showListener = l }

    fun setOnDismissListener(l: GuideView.GuideDismissListener) = apply { dismissListener = l }

    fun show() {
        if (overlay != null) return
        val anchor = target as? FrameLayout ?: activity.findViewById<FrameLayout>(android.R.id.content)
        val view = GuideView(activity)
        view.setOnClickListener { if (nextMode) next() else if (autoRemove) remove() }
        anchor.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        overlay = view
        if (!nextMode) display(steps)
        showListener?.onShow()
    }

    /** Shows the next step; after the last one the overlay is removed. */
    fun next() {
        if (overlay == null) return
        if (++current >= steps.size) remove() else display(listOf(steps[current]))
    }

    private fun remove() {
        val view = overlay ?: return
        (view.parent as ViewGroup).removeView(view)
        overlay = null
        current = -1
        dismissListener?.onDismiss()
    }

    private fun display(shown: List<Step>) {
        val view = overlay ?: return
        // Positions are known once the overlay has been laid out.
        view.post {
            view.removeAllViews()
            val origin = IntArray(2)
            view.getLocationInWindow(origin)
            view.areas = shown.map { step ->
                val area = RectF()
                step.view?.let {
                    val at = IntArray(2)
                    it.getLocationInWindow(at)
                    area.set((at[0] - origin[0]).toFloat(), (at[1] - origin[1]).toFloat(),
                        (at[0] - origin[0] + it.width).toFloat(), (at[1] - origin[1] + it.height).toFloat())
                }
                val bounds = Bounds()
                step.pos.layout(view.width - area.right, view.height - area.bottom, area, bounds)
                val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                params.gravity = (if (bounds.leftMargin.isNaN() && !bounds.rightMargin.isNaN()) Gravity.RIGHT else Gravity.LEFT) or
                        (if (bounds.topMargin.isNaN() && !bounds.bottomMargin.isNaN()) Gravity.BOTTOM else Gravity.TOP)
                params.setMargins(px(bounds.leftMargin), px(bounds.topMargin), px(bounds.rightMargin), px(bounds.bottomMargin))
                view.addView(LayoutInflater.from(activity).inflate(step.layoutRes, view, false), params)
                Pair(area, step.shape)
            }
            view.invalidate()
        }
    }

    private fun px(margin: Float) = if (margin.isNaN()) 0 else margin.toInt()
}
