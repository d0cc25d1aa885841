/*
 * Attaches a touch listener to a view and reports the press, the release, and whether the finger
 * has moved more than touchSlop pixels along either axis from the press point. Moves are reported
 * only when that state changes, using two flags that keep their values between gestures.
 */
package unnamed

import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * 监听按下、移动和抬起，判断手指是否移出 [touchSlop] 范围。
 */
class SwipeGestureDetector {
    private var downX = 0f
    private var downY = 0f
    private var upX = 0f
    private var upY = 0f
    /**
     * Applied per axis with a strict comparison: 61 pixels on either axis counts as moved, 60 does
     * not.
     */
    private var touchSlop = 60
    /**
     * After the first move exactly one of the two is set; they are reset only in
     * attachGestureListener, not on each press.
     */
    private var leftArmed = true
    private var rightArmed = true

    fun attachGestureListener(view: View, gestureEvent: GestureListener) {
        view.setClickable(true)
        leftArmed = true
        rightArmed = true
        view.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(touchedView: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        downX = event.x
                        downY = event.y
                        gestureEvent.onDown()
                    }

                    MotionEvent.ACTION_UP -> {
                        upX = event.x
                        upY = event.y
                        val released = (abs(downX - upX) > touchSlop || abs(downY - upY) > touchSlop)
                        gestureEvent.onRelease(released)
                    }

                    MotionEvent.ACTION_MOVE -> {
                        upX = event.x
                        upY = event.y
                        // onMove(true) fires once when the finger first crosses the slop and
                        // onMove(false) once when it comes back; the first small move after
                        // attaching reports false because rightArmed starts true.
                        val moved = (abs(downX - upX) > touchSlop || abs(downY - upY) > touchSlop)
                        if (moved && leftArmed) {
                            leftArmed = false
                            rightArmed = true
                            gestureEvent.onMove(true)
                        } else if (!moved && rightArmed) {
                            leftArmed = true
                            rightArmed = false
                            gestureEvent.onMove(false)
                        }
                    }
                }
                // Returning false leaves the event to the view's own handling; since the view is
                // clickable it takes the press, so later move and up events still arrive here.
                return false
            }
        })
    }

    interface GestureListener {
        fun onMove(moved: Boolean)
        fun onDown()
        fun onRelease(moved: Boolean)
    }
}
