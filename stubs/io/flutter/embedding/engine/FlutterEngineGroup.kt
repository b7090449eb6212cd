/*
 * Stand-in for Flutter's FlutterEngineGroup: makes an engine and runs the options' entry point.
 */
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor.DartEntrypoint

class FlutterEngineGroup(context: Context, dartVmArgs: Array<String>?) {
    class Options(context: Context) {
        internal var entrypoint: DartEntrypoint? = null

        fun setDartEntrypoint(dartEntrypoint: DartEntrypoint): Options = apply { entrypoint = dartEntrypoint }

        fun setInitialRoute(initialRoute: String?): Options = this
    }

    fun createAndRunEngine(options: Options): FlutterEngine {
        val engine = FlutterEngine()
        // An unset entry point throws here, while Flutter falls back to the default main.
        engine.dartExecutor.executeDartEntrypoint(options.entrypoint!!)
        return engine
    }
}
