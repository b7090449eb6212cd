/*
 * Bridges a ScaleGestureDetector to OverlayTouchView. It forwards pinch factors to the view's
 * scaleCallback and sets the view's drag, handle and scaling flags, which the view's touch
 * handlers read to give a pinch priority over dragging.
 */
package overlay

import android.view.ScaleGestureDetector

// ── Pinch to scale ────────────────────────────────────────────────────────────
class ScaleListener(
    private val overlayView: OverlayTouchView,
) : ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScale(detector: ScaleGestureDetector): Boolean {
        overlayView.scaleCallback?.invoke(detector.scaleFactor)
        // Returning true makes the next scaleFactor relative to this event, so each reported
        // factor is incremental.
        return true
    }

    /**
     * A starting pinch cancels any drag and any pending long press. With no callback, returning
     * false tells the detector to ignore the gesture.
     */
    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        overlayView.isScaling = true
        overlayView.isDragging = false
        overlayView.isHandleTouched = false
        overlayView.cancelLongPressTask()
        return overlayView.scaleCallback != null
    }

    override fun onScaleEnd(detector: ScaleGestureDetector) {
        overlayView.isScaling = false
    }
}
