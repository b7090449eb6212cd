/*
 * Turns touches on a floating overlay into window moves or pinch scale factors. On ACTION_DOWN,
 * onInterceptTouchEvent decides how a drag starts. A touch on the handle drags at once. A touch
 * elsewhere waits for a delayed task to set isDragging, unless the finger passes touch slop first.
 * Once interception returns true, onTouchEvent reports integer deltas to moveListener.
 * ScaleListener shares the isScaling, isDragging and isHandleTouched flags with this view, and a
 * pinch suppresses moves.
 */
package overlay

import android.annotation.SuppressLint
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.FrameLayout
import kotlin.math.abs
import top.melsavio.app.OverlayService

/**
 * Transparent overlay that intercepts touch events for moving and scaling.
 *
 * Interactions:
 *   - Long-press (≥ 220 ms) outside handle bounds → drag overlay
 *   - Touch inside handle bounds                  → drag overlay right away
 *   - Pinch                                       → report scale factor
 */
@SuppressLint("ViewConstructor")
class OverlayTouchView(
    context: OverlayService,
) : FrameLayout(context) {
    // ── Dragging ───────────────────────────────────────────────────────────────
    var moveListener: ((dx: Int, dy: Int) -> Unit)? = null
    /**
     * Set to true by the long-press runnable on the main looper, and cleared on up or cancel.
     */
    var isDragging: Boolean = false
    private var startRawX = 0f
    private var startRawY = 0f
    /**
     * Screen position of the touch-down, then of the last reported move; deltas are measured from
     * here.
     */
    private var lastRawX = 0f
    private var lastRawY = 0f

    // ── Handle bounds (view-local coordinates) ────────────────────────────────
    var handleBounds: RectF? = null
    var isHandleTouched: Boolean = false

    // ── Scale / pinch ─────────────────────────────────────────────────────────
    var scaleCallback: ((scaleFactor: Float) -> Unit)? = null
    var isScaling: Boolean = false

    // ── Long-press detection ──────────────────────────────────────────────────
    private val handler = Handler(Looper.getMainLooper())
    private var longPressTask: Runnable? = null
    private val touchSlop = android.view.ViewConfiguration.get(context).scaledTouchSlop
    private val LONG_PRESS_DELAY_MS = 220L

    private val scaleDetector =
        ScaleGestureDetector(context, ScaleListener(this))

    // ── Gesture logic ─────────────────────────────────────────────────────────
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Feeding the detector during interception lets a pinch be recognised while children still
        // receive the events.
        scaleDetector.onTouchEvent(ev)

        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                isDragging = false
                startRawX = ev.rawX
                startRawY = ev.rawY
                // handleBounds is in view-local coordinates, so it is tested against x and y
                // rather than the raw screen values.
                isHandleTouched = handleBounds?.contains(ev.x, ev.y) == true
                lastRawX = ev.rawX
                lastRawY = ev.rawY
                if (isHandleTouched) {
                    performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                } else {
                    // Cancelling first ensures that at most one long-press task is pending.
                    cancelLongPressTask()
                    longPressTask = Runnable { isDragging = true }
                        .also { handler.postDelayed(it, LONG_PRESS_DELAY_MS) }
                }
            }

            MotionEvent.ACTION_MOVE -> {
                val dx = ev.rawX - startRawX
                val dy = ev.rawY - startRawY
                // For example, with a touchSlop of 8 px, a 10 px slide within 220 ms cancels the
                // long press, and the touch stays with the children.
                if (!(isDragging || isHandleTouched) &&
                    (abs(dx) > touchSlop || abs(dy) > touchSlop)
                ) {
                    cancelLongPressTask()
                }
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                cancelLongPressTask()
            }
        }

        // Returning true takes the rest of the gesture away from the children.
        return isDragging || isScaling || isHandleTouched
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(ev)
        // While a pinch is active, every event is consumed and no move is reported.
        if (isScaling) return true

        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                if (isDragging || isHandleTouched) {
                    val rawDx = ev.rawX - lastRawX
                    val rawDy = ev.rawY - lastRawY
                    // Truncation drops fractions. lastRaw advances only when a move is sent, so
                    // small steps add up. For example, a move of 0.4 px gives 0 and is skipped,
                    // and a later total of 1.2 px reports 1.
                    val wmDx = rawDx.toInt()
                    val wmDy = rawDy.toInt()
                    if (wmDx == 0 && wmDy == 0) return true
                    moveListener?.invoke(wmDx, wmDy)
                    lastRawX = ev.rawX
                    lastRawY = ev.rawY
                    return true
                }
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                isDragging = false
                isHandleTouched = false
                cancelLongPressTask()
            }

            MotionEvent.ACTION_DOWN -> {
                // Consuming the down event keeps the following moves coming to this view.
                if (isHandleTouched) return true
            }
        }
        return super.onTouchEvent(ev)
    }

    /** Cancels the pending long-press task. */
    fun cancelLongPressTask() {
        // Removing the callback stops a pending task from setting isDragging after the finger has
        // lifted.
        longPressTask?.let { handler.removeCallbacks(it) }
        longPressTask = null
    }
}
