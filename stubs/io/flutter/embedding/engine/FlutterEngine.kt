/*
 * Stand-in for Flutter's FlutterEngine: its Dart executor (the message pipe) and lifecycle channel;
 * no Dart VM and no renderer.
 */
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.systemchannels.LifecycleChannel

class FlutterEngine {
    val dartExecutor = DartExecutor()
    val lifecycleChannel = LifecycleChannel()

    fun destroy() {
        DartExecutor.running.remove(dartExecutor)
    }
}
