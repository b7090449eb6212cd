/*
 * Stand-in for Flutter's MethodChannel: method calls and their replies in the standard method
 * codec. A handler that answers notImplemented replies with nothing, as in Flutter.
 */
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }

    private val codec = StandardMethodCodec.INSTANCE

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler?.let {
            // If the handler throws, the exception escapes here, while Flutter catches it and
            // replies with an error envelope coded "error".
            BinaryMessenger.BinaryMessageHandler { message, reply ->
                it.onMethodCall(codec.decodeMethodCall(message!!), object : Result {
                    override fun success(result: Any?) = reply.reply(codec.encodeSuccessEnvelope(result))

                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                        reply.reply(codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails))

                    override fun notImplemented() = reply.reply(null)
                })
            }
        })
    }

    fun invokeMethod(method: String, arguments: Any?, callback: Result?) {
        messenger.send(name, codec.encodeMethodCall(MethodCall(method, arguments)), callback?.let {
            BinaryMessenger.BinaryReply { reply ->
                if (reply == null) {
                    it.notImplemented()
                } else {
                    try {
                        it.success(codec.decodeEnvelope(reply))
                    } catch (e: FlutterException) {
                        it.error(e.code, e.message, e.details)
                    }
                }
            }
        })
    }
}
