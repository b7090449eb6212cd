/*
 * Stand-in for Flutter's DartExecutor. No Dart VM runs here: the engine's message pipe has two ends,
 * binaryMessenger for the platform and dartMessenger for whoever plays the Dart side (the start's
 * launcher, the tests). A message sent on one end reaches the handler set for its channel on the
 * other end; with none there the reply is null, as in Flutter. running lists the executors whose
 * entry point runs, until their engine is destroyed.
 */
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import java.nio.ByteBuffer

class DartExecutor {
    class DartEntrypoint(
        val pathToBundle: String,
        val dartEntrypointLibrary: String?,
        val dartEntrypointFunctionName: String,
    )

    private val platformEnd = PipeEnd()
    private val dartEnd = PipeEnd()
    val binaryMessenger: BinaryMessenger = platformEnd
    val dartMessenger: BinaryMessenger = dartEnd
    var entrypoint: DartEntrypoint? = null
        private set

    init {
        platformEnd.peer = dartEnd
        dartEnd.peer = platformEnd
    }

    fun executeDartEntrypoint(dartEntrypoint: DartEntrypoint) {
        entrypoint = dartEntrypoint
        running.add(this)
    }

    private class PipeEnd : BinaryMessenger {
        lateinit var peer: PipeEnd
        val handlers = HashMap<String, BinaryMessenger.BinaryMessageHandler>()

        override fun send(channel: String, message: ByteBuffer?, callback: BinaryMessenger.BinaryReply?) {
            val handler = peer.handlers[channel]
            if (handler == null) {
                callback?.reply(null)
            } else {
                handler.onMessage(message) { reply -> callback?.reply(reply) }
            }
        }

        override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) {
            if (handler == null) handlers.remove(channel) else handlers[channel] = handler
        }
    }

    companion object {
        val running = mutableListOf<DartExecutor>()
    }
}
