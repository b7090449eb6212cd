/*
 * Stand-in for Flutter's EventChannel: the Dart side's listen and cancel calls reach the stream
 * handler, and each event goes back on the channel as a success envelope.
 */
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink)

        fun onCancel(arguments: Any?)
    }

    interface EventSink {
        fun success(event: Any?)
    }

    private val codec = StandardMethodCodec.INSTANCE

    fun setStreamHandler(handler: StreamHandler?) {
        messenger.setMessageHandler(name, handler?.let {
            BinaryMessenger.BinaryMessageHandler { message, reply ->
                val call = codec.decodeMethodCall(message!!)
                when (call.method) {
                    "listen" -> it.onListen(call.arguments, object : EventSink {
                        override fun success(event: Any?) =
                            messenger.send(name, codec.encodeSuccessEnvelope(event), null)
                    })
                    "cancel" -> it.onCancel(call.arguments)
                    else -> return@BinaryMessageHandler reply.reply(null)
                }
                reply.reply(codec.encodeSuccessEnvelope(null))
            }
        })
    }
}
