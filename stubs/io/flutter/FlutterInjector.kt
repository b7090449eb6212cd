/*
 * Stand-in for Flutter's FlutterInjector (no Flutter embedding is served here): hands out the one
 * FlutterLoader.
 */
package io.flutter

import io.flutter.embedding.engine.loader.FlutterLoader

class FlutterInjector private constructor() {
    private val loader = FlutterLoader()

    fun flutterLoader(): FlutterLoader = loader

    companion object {
        private val INSTANCE = FlutterInjector()

        @JvmStatic
        fun instance(): FlutterInjector = INSTANCE
    }
}
