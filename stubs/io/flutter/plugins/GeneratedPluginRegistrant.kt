/*
 * Stand-in for the registrant that the Flutter tool writes from the Dart side's plugin list, which
 * is absent here: it registers no plugin.
 */
package io.flutter.plugins

import io.flutter.embedding.engine.FlutterEngine

object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {}
}
