/*
 * Stand-in for Flutter's FlutterView and FlutterSurfaceView: plain views, as no renderer runs. As in
 * Flutter, the view takes the touches it is given, for the engine's Dart side.
 */
package io.flutter.embedding.android

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import io.flutter.embedding.engine.FlutterEngine

class FlutterSurfaceView(context: Context, renderTransparently: Boolean) : View(context)

class FlutterView(context: Context, flutterSurfaceView: FlutterSurfaceView) : FrameLayout(context) {
    init {
        addView(flutterSurfaceView)
    }

    fun attachToFlutterEngine(flutterEngine: FlutterEngine) {}

    fun detachFromFlutterEngine() {}

    override fun onTouchEvent(event: MotionEvent): Boolean = true
}
